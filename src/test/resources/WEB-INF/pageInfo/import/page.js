var pageInfoImport = 1;
