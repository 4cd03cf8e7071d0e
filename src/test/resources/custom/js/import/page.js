var customImport = 1;
