/*
 * Maps database names to SQL generator instances, read first from a packaged XML file and then
 * from an optional file at the classpath root that can add entries. Spring calls initialize once
 * after injection, and getInstance reads the static map it fills, so lookups must not happen
 * before then. One instance per class is shared by every database listed for it.
 */
package com.quaredex.igate.database.sqlgenerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.PostConstruct;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.dom.DOMDocumentFactory;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

/**
 * Sql 문장 생성기 팩토리
 * 
 */
@Component
public class SqlGeneratorFactory {
    private static Map<String, SqlGenerator> sqlGeneratorMap;

    @Autowired
    private ResourceLoader resourceLoader;

    public static SqlGenerator getInstance(String databaseName) {
        // Returns null for a name not listed in either file.
        return sqlGeneratorMap.get(databaseName);
    }

    @PostConstruct
    public void initialize() throws Exception {
        Map<String, Set<String>> classDatabases = new LinkedHashMap<>();
        loadConfig(classDatabases, "com/quaredex/igate/database/sql-generators.xml");
        // This file is loaded second into the same map, so its database ids join those of the
        // packaged file.
        loadConfig(classDatabases, "sql-generators.xml");

        Map<String, SqlGenerator> generatorsByDatabase = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : classDatabases.entrySet()) {
            // The class needs a public no-argument constructor; a bad class name, or one not
            // implementing SqlGenerator, makes initialization fail.
            SqlGenerator generator = (SqlGenerator) Class.forName(entry.getKey()).newInstance();
            for (String databaseId : entry.getValue()) {
                // If a database id is listed under two classes, the class iterated later wins, and
                // iteration follows the order in which classes were first seen.
                generatorsByDatabase.put(databaseId, generator);
            }

        }

        sqlGeneratorMap = generatorsByDatabase;
    }

    private void loadConfig(Map<String, Set<String>> classDatabases, String config) throws IOException, DocumentException {
        Resource resource = resourceLoader.getResource("classpath:" + config);
        // A missing file is skipped, which keeps the root-level file optional.
        if (!resource.exists()) return;
        try(InputStream is = resource.getInputStream()) {
            Document doc = new SAXReader(DOMDocumentFactory.getInstance()).read(is);
            for (Element e : doc.getRootElement().elements("sqlgenerator")) {
                String className = e.attributeValue("class");
                Set<String> databases = classDatabases.get(className);
                if (null == databases) {
                    // A TreeSet drops a database listed twice for the same class.
                    databases = new TreeSet<>();
                    classDatabases.put(className, databases);
                }
                databases.add(e.attributeValue("database"));
            }
        }
    }
}
