/*
 * Exercises database features against a local PostgreSQL database through the runtime started for
 * instance iGateT17. start() creates scratch tables, binds the test data source in JNDI under the
 * name the query data source property points to, and inserts a connector, records, named queries,
 * a table interface T17_IF and a load service T17_SV before the runtime starts. The static jdbc
 * template, opened straight on the same data source, builds the setup and checks each result.
 * deleteTestData runs both before setup and after all tests, closing the runtime first.
 */
package com.quaredex.igate.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.activity.adapter.database.AnalyzeTableMeta;
import com.quaredex.igate.activity.adapter.database.IsMoreData;
import com.quaredex.igate.activity.adapter.database.LoggingBatch;
import com.quaredex.igate.activity.adapter.database.UpdateCheckPoint;
import com.quaredex.igate.activity.connector.ActiveRoundRobineSession;
import com.quaredex.igate.activity.connector.ExtractRequest;
import com.quaredex.igate.activity.connector.ReleaseSession;
import com.quaredex.igate.activity.connector.WriteRequest;
import com.quaredex.igate.activity.query.BeginTransaction;
import com.quaredex.igate.activity.query.ExecuteQuery;
import com.quaredex.igate.activity.query.RollbackTransaction;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.Runtime;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.database.sqlgenerator.SqlGeneratorFactory;
import com.quaredex.igate.database.sqlgenerator.TableMeta;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.policy.InterfacePolicyBean;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Query;
import com.quaredex.igate.repository.meta.Service;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * Database jobs on the real runtime against the local PostgreSQL: named queries, metadata, SQL generators, a paged
 * table extract and load with its check point and batch log, a named query from an interface's operation, a transaction rolled back on error.
 */
class DatabaseJobsTest {

	/**
	 * The same URL and user serve the test's JdbcTemplate, the JNDI data source and the
	 * connector's jdbc properties, so all of them see one database.
	 */
	static final String URL = "jdbc:postgresql://localhost:5432/igate";
	static final DriverManagerDataSource dataSource = new DriverManagerDataSource(URL, "postgres", "");
	static final JdbcTemplate jdbc = new JdbcTemplate(dataSource);
	static GenericXmlApplicationContext runtime;

	@BeforeAll
	static void start() throws Exception {
		deleteTestData();
		// Binds the data source as jdbc/t17; the List.Query.DataSource property maps key t17 to
		// that name, and each named query below names t17 as its data source.
		SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("jdbc/t17", dataSource);
		// CREATE TABLE fails if the table exists, which is why deleteTestData runs first and drops
		// it.
		jdbc.execute("CREATE TABLE T17_SRC (ID int4 PRIMARY KEY, NAME varchar(20))");
		jdbc.update("INSERT INTO T17_SRC VALUES (1, 'a'), (2, 'b'), (3, 'c')");
		jdbc.update("INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES (?, 'N', '127.0.0.1', ?, 'T', 'INFO')", "iGateT17", "iGateT17");
		jdbc.update("INSERT INTO IGT_PROPERTY (PROPERTY_ID, PROPERTY_KEY, PROPERTY_VALUE, CACHE_YN, CIPHER_YN, REQUIRE_YN) VALUES ('List.Query.DataSource', ?, ?, 'Y', 'N', 'N')", "t17", "jdbc/t17");
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES (?, ?, 'S', 'UTF-8', 'B', 'INFO', ' ')", "T17", "T17");
		// Database connector t17Db on adapter T17; its class, session class and JDBC settings
		// follow as properties, and the deploy row places it on this instance.
		jdbc.update("INSERT INTO IGT_CONNECTOR (CONNECTOR_ID, ADAPTER_ID, CONNECTOR_LOG_LEVEL, CONNECTOR_NAME, CONNECTOR_START_YN, CONNECTOR_TYPE, REQUEST_DIRECTION) VALUES (?, ?, 'INFO', ?, 'Y', 'Database', 'O')", "t17Db", "T17", "t17Db");
		for (String[] p : new String[][] { { "connector.class", "com.quaredex.igate.connector.database.JdbcConnector" },
				{ "session.class", "com.quaredex.igate.session.database.JdbcTableSession" }, { "jdbc.driver", "org.postgresql.Driver" },
				{ "jdbc.url", URL }, { "jdbc.user", "postgres" }, { "jdbc.password", "" } })
			jdbc.update("INSERT INTO IGT_CONNECTOR_PROPERTY (CONNECTOR_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", "t17Db", p[0], p[1]);
		jdbc.update("INSERT INTO IGT_CONNECTOR_DEPLOY (CONNECTOR_ID, INSTANCE_ID) VALUES (?, ?)", "t17Db", "iGateT17");
		// T17_ROW mirrors T17_SRC, with ID numeric and NAME text, and serves as the select's
		// output and as the request record for the update and insert; T17_COUNT holds the single
		// count field the update queries output.
		jdbc.update("INSERT INTO IGT_RECORD (RECORD_ID, RECORD_TYPE, PRIVATE_YN, UPDATE_VERSION) VALUES (?, 'c', 'N', 0)", "T17_ROW");
		jdbc.update("INSERT INTO IGT_FIELD (RECORD_ID, FIELD_ID, FIELD_NAME, FIELD_TYPE, FIELD_ORDER, FIELD_LENGTH, FIELD_SCALE, ARRAY_TYPE, FIELD_REQUIRE_YN, FIELD_HIDDEN_YN) VALUES (?, 'ID', 'ID', 'N', 0, 4, 0, 'N', 'N', 'N'), (?, 'NAME', 'NAME', 'T', 1, 20, 0, 'N', 'N', 'N')", "T17_ROW", "T17_ROW");
		jdbc.update("INSERT INTO IGT_RECORD (RECORD_ID, RECORD_TYPE, PRIVATE_YN, UPDATE_VERSION) VALUES (?, 'c', 'N', 0)", "T17_COUNT");
		jdbc.update("INSERT INTO IGT_FIELD (RECORD_ID, FIELD_ID, FIELD_NAME, FIELD_TYPE, FIELD_ORDER, FIELD_LENGTH, FIELD_SCALE, ARRAY_TYPE, FIELD_REQUIRE_YN, FIELD_HIDDEN_YN) VALUES (?, 'count', 'count', 'I', 0, 4, 0, 'N', 'N', 'N')", "T17_COUNT");
		// Parameters are named: the select takes lowercase :id, the update and insert take :ID and
		// :NAME, the field ids of T17_ROW, so a T17_ROW record can supply them.
		String[][] queries = { { "T17_SELECT", "S", "T17_ROW", "SELECT ID, NAME FROM T17_SRC WHERE ID >= :id ORDER BY ID" },
				{ "T17_UPDATE", "U", "T17_COUNT", "UPDATE T17_SRC SET NAME = :NAME WHERE ID = :ID" }, { "T17_INSERT", "U", "T17_COUNT", "INSERT INTO T17_SRC (ID, NAME) VALUES (:ID, :NAME)" } };
		for (String[] q : queries)
			jdbc.update("INSERT INTO IGT_QUERY (QUERY_ID, QUERY_TYPE, PRIVATE_YN, QUERY_LOG_YN, UPDATE_VERSION, DATA_SOURCE, OUTPUT_RECORD_ID, QUERY_STATEMENT) VALUES (?, ?, 'N', 'Y', 0, 't17', ?, ?)", q[0], q[1], q[2], q[3]);
		// a deferred ('D') table interface T17_IF on T17_IN, keyed by date and sequence, and a load service T17_SV on T17_OUT
		jdbc.execute("CREATE TABLE T17_IN (DT varchar(8), SEQ int8, NAME varchar(20))");
		jdbc.execute("CREATE TABLE T17_OUT (DT varchar(8), SEQ int8, NAME varchar(20), PRIMARY KEY (DT, SEQ))");
		// Three rows with one date and sequences 1 to 3; with table.fetch 2 they take two pages.
		jdbc.update("INSERT INTO T17_IN VALUES ('20261212', 1, 'a'), ('20261212', 2, 'b'), ('20261212', 3, 'c')");
		// T17_EXT marks DT and SEQ with the table.date= and table.seq= options, T17_LOAD marks
		// both with table.key=; NAME has no option.
		for (String[] r : new String[][] { { "T17_EXT", "table.date=", "table.seq=" }, { "T17_LOAD", "table.key=", "table.key=" } }) {
			jdbc.update("INSERT INTO IGT_RECORD (RECORD_ID, RECORD_TYPE, PRIVATE_YN, UPDATE_VERSION) VALUES (?, 'c', 'N', 0)", r[0]);
			jdbc.update("INSERT INTO IGT_FIELD (RECORD_ID, FIELD_ID, FIELD_NAME, FIELD_TYPE, FIELD_ORDER, FIELD_LENGTH, FIELD_SCALE, ARRAY_TYPE, FIELD_REQUIRE_YN, FIELD_HIDDEN_YN, FIELD_OPTIONS) VALUES "
					+ "(?, 'DT', 'DT', 'T', 0, 8, 0, 'N', 'N', 'N', ?), (?, 'SEQ', 'SEQ', 'L', 1, 8, 0, 'N', 'N', 'N', ?), (?, 'NAME', 'NAME', 'T', 2, 20, 0, 'N', 'N', 'N', NULL)", r[0], r[1], r[0], r[2], r[0]);
		}
		// The interface row names no operation; runsANamedQueryFromAnInterface sets T17_OP only
		// for its own call.
		jdbc.update("INSERT INTO IGT_INTERFACE (INTERFACE_ID, ADAPTER_ID, REQUEST_RECORD_ID, SCHEDULE_TYPE, DISABLED_YN, PRIVATE_YN, UPDATE_VERSION) VALUES (?, 'T17', 'T17_EXT', 'D', 'N', 'N', 0)", "T17_IF");
		operation();
		// table.name points the extract at T17_IN and table.fetch 2 limits each page to two rows.
		jdbc.update("INSERT INTO IGT_INTERFACE_PROPERTY (INTERFACE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, 'table.name', 'T17_IN'), (?, 'table.fetch', '2')", "T17_IF", "T17_IF");
		jdbc.update("INSERT INTO IGT_SERVICE (SERVICE_ID, ADAPTER_ID, REQUEST_RECORD_ID, PRIVATE_YN, UPDATE_VERSION) VALUES (?, 'T17', 'T17_LOAD', 'N', 0)", "T17_SV");
		// The load service writes into T17_OUT with table.command I; T17_OUT's primary key (DT,
		// SEQ) rejects a row loaded twice.
		jdbc.update("INSERT INTO IGT_SERVICE_PROPERTY (SERVICE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, 'table.name', 'T17_OUT'), (?, 'table.command', 'I')", "T17_SV", "T17_SV");
		runtime = Runtime.start("iGateT17");
	}

	@AfterAll
	static void deleteTestData() {
		// runtime is null before the first start or when start() failed before Runtime.start.
		if (null != runtime)
			runtime.close();
		// IF EXISTS lets this run before setup, when the tables may be absent.
		jdbc.execute("DROP TABLE IF EXISTS T17_SRC, T17_IN, T17_OUT");
		jdbc.update("DELETE FROM IGT_INTERFACE_PROPERTY WHERE INTERFACE_ID = 'T17_IF'");
		jdbc.update("DELETE FROM IGT_INTERFACE WHERE INTERFACE_ID = 'T17_IF'");
		jdbc.update("DELETE FROM IGT_SERVICE_PROPERTY WHERE SERVICE_ID = 'T17_SV'");
		jdbc.update("DELETE FROM IGT_SERVICE WHERE SERVICE_ID = 'T17_SV'");
		// Removing T17_IF's check point makes the next run extract from the first row again.
		jdbc.update("DELETE FROM IGT_DATA_TRANSACTION_POINT WHERE INTERFACE_ID = 'T17_IF'");
		jdbc.update("DELETE FROM IGT_BATCH_LOG WHERE ADAPTER_ID = 'T17'");
		jdbc.update("DELETE FROM IGT_OPERATION WHERE OPERATION_ID = 'T17_OP'");
		jdbc.update("DELETE FROM IGT_QUERY WHERE QUERY_ID LIKE 'T17%'");
		jdbc.update("DELETE FROM IGT_FIELD WHERE RECORD_ID LIKE 'T17%'");
		jdbc.update("DELETE FROM IGT_RECORD WHERE RECORD_ID LIKE 'T17%'");
		for (String table : new String[] { "IGT_CONNECTOR_DEPLOY", "IGT_CONNECTOR_PROPERTY", "IGT_CONNECTOR" })
			jdbc.update("DELETE FROM " + table + " WHERE CONNECTOR_ID = ?", "t17Db");
		jdbc.update("DELETE FROM IGT_ADAPTER WHERE ADAPTER_ID = ?", "T17");
		jdbc.update("DELETE FROM IGT_PROPERTY WHERE PROPERTY_ID = 'List.Query.DataSource' AND PROPERTY_KEY = ?", "t17");
		jdbc.update("DELETE FROM IGT_INSTANCE WHERE INSTANCE_ID = ?", "iGateT17");
	}

	@Test
	void runsANamedQuery() throws Exception {
		QueryManager queryManager = (QueryManager) runtime.getBean("query");
		Query select = queryManager.get("T17_SELECT");
		// analyzeRequest returns the statement's parameters; :id yields a field named id.
		Field id = queryManager.analyzeRequest(select).get(0);
		assertEquals("id", id.getFieldName());
		// Index 1 is NAME, a varchar column, reported as type T.
		assertEquals('T', queryManager.analyzeResult(select).get(1).getFieldType());
		// With id 2 the sample covers the rows with ID 2 and 3; its first entry holds the column
		// names, so 3 entries in all.
		id.setParameterValue(2);
		select.setParameterFields(Arrays.asList(id));
		List<String[]> sample = queryManager.sampleResult(select);
		assertEquals(Arrays.asList("id", "name"), Arrays.asList(sample.get(0)));
		assertEquals(3, sample.size());

		// One row is updated: ID 3 renamed z, which the select from id 3 then returns first.
		assertEquals(1, queryManager.updateSingleRaw("T17_UPDATE", new MapSqlParameterSource("ID", 3).addValue("NAME", "z")));
		List<Map<String, Object>> rows = queryManager.selectMultiRaw("T17_SELECT", new MapSqlParameterSource("id", 3));
		assertEquals("z", rows.get(0).get("NAME"));
	}

	/** The operation T17_OP of the interface T17_IF: runs T17_UPDATE with the request record and answers its result. */
	static void operation() throws Exception {
		// Template for a parameter read from an operation variable; filled with param, res, null
		// and req below.
		String param = "<Parameter from=\"Variable\"><Value>%s</Value></Parameter>";
		// Four steps chained 0, 1, 2, 3, end: Start takes param, the script casts the request data
		// to req, ExecuteQuery runs T17_UPDATE with req into res, in the argument order result,
		// query id, null, request used in rollsBackADatabaseServiceOnError, and the last script
		// sets res as the response.
		String xml = "<Operation><Variables><Variable name=\"param\" type=\"com.quaredex.igate.adapter.AdapterParameter\"/><Variable name=\"req\" type=\"com.quaredex.igate.message.Record\"/>"
				+ "<Variable name=\"res\" type=\"com.quaredex.igate.message.Record\"/></Variables><Activities><Start index=\"0\">" + String.format(param, "param") + "</Start>"
				+ "<Script index=\"1\"><Value>req = (com.quaredex.igate.message.Record) param.getRequestData() ; return 0 ;</Value></Script><Activity id=\"ExecuteQuery\" index=\"2\">"
				+ String.format(param, "res") + "<Parameter from=\"Constant\" type=\"String\"><Value>\"T17_UPDATE\"</Value></Parameter>" + String.format(param, "null") + String.format(param, "req")
				+ "</Activity><Script index=\"3\"><Value>param.setResponseData(res) ; return 0 ;</Value></Script></Activities><Transitions><Transition from=\"0\" to=\"1\" order=\"0\"/>"
				+ "<Transition from=\"1\" to=\"2\" order=\"0\"/><Transition from=\"2\" to=\"3\" order=\"0\"/><Transition from=\"3\" to=\"end\" order=\"0\"/></Transitions></Operation>";
		// Stored under id T17_OP before the runtime starts.
		Runtime.storeOperation(jdbc, "T17_OP", xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void runsANamedQueryFromAnInterface() throws Exception {
		TransactionContextBean.getInstance().initVariables();
		Interface meta = MessageBeans.SINGLETON.interfaceManager.get("T17_IF");
		// The interface gets T17_OP only for this call; the finally block clears it again even
		// when execute throws.
		meta.setInterfaceOperation("T17_OP");
		AdapterParameter param = new AdapterParameter();
		param.setAdapterId("T17");
		param.setInterface(meta);
		// A T17_ROW record asking T17_UPDATE to rename ID 2 to q.
		RecordImpl request = new RecordImpl(((QueryManager) runtime.getBean("query")).recordManager.get("T17_ROW"));
		request.setFieldValue("ID", 2);
		request.setFieldValue("NAME", "q");
		param.setRequestData(request);
		try {
			runtime.getBean(InterfacePolicyBean.class).execute(param);
		} finally {
			meta.setInterfaceOperation(null);
		}
		// The T17_COUNT response holds 1, the number of rows T17_UPDATE changed.
		assertEquals("1", ((Record) param.getResponseData()).getFieldValue("count").toString());
		assertEquals("q", jdbc.queryForObject("SELECT NAME FROM T17_SRC WHERE ID = 2", String.class));
	}

	@Test
	void listsTablesAndColumns() throws Exception {
		DatabaseMetaDataManager metaData = (DatabaseMetaDataManager) runtime.getBean(DatabaseMetaDataManager.BEAN);
		// PostgreSQL folds the unquoted names from CREATE TABLE to lowercase, so the lookup uses
		// t17_src and the columns come back as id and name.
		assertEquals("t17_src", metaData.getTables("T17", "t17_src").get(0).get("TABLE_NAME"));
		List<com.quaredex.igate.repository.meta.Field> columns = metaData.getColumns("T17", "t17_src");
		assertEquals("id", columns.get(0).getFieldName());
		assertEquals('T', columns.get(1).getFieldType());
	}

	@Test
	void generatesSqlPerDialect() throws Exception {
		Interface source = new Interface();
		source.setInterfaceId("T17_SRC");
		source.setInterfaceProperty(new HashMap<>());
		Service target = new Service();
		target.setServiceId("T17_SRC");
		target.setServiceProperty(new HashMap<>());
		// Key column ID and data column NAME; the generated SQL uses the key in WHERE, ORDER BY
		// and MERGE ON, and NAME for the data.
		TableMeta meta = new TableMeta(new HashMap<>(), Arrays.asList("ID"), Arrays.asList("NAME"), null, null);
		AdapterParameter params = new AdapterParameter();
		// Page size 1: against T17_SRC with 2 bound, the select returns the first ID above 2, so
		// [3].
		String select = SqlGeneratorFactory.getInstance("PostgreSQL").generateSelect(source, params, meta, 1, true);
		assertEquals(Arrays.asList(3), jdbc.query(select, (rs, i) -> rs.getInt(1), 2));
		// The insert binds NAME then ID ("d", 4), the same order as MERGE's insert columns; the
		// delete by key 4 then leaves T17_SRC with its three rows.
		jdbc.update(SqlGeneratorFactory.getInstance("PostgreSQL").generateInsert(target, meta), "d", 4);
		jdbc.update(SqlGeneratorFactory.getInstance("PostgreSQL").generateDelete(target, meta), 4);

		// Shared part: a key greater than the bound value, ordered by key; each dialect adds its
		// own limit of one row.
		String where = " FROM T17_SRC WHERE ((ID>?)) ORDER BY ID";
		assertEquals("SELECT * FROM (SELECT ID,NAME" + where + ") WHERE ROWNUM<=1", SqlGeneratorFactory.getInstance("Oracle").generateSelect(source, params, meta, 1, true));
		assertEquals("SELECT ID,NAME" + where + " LIMIT 1", SqlGeneratorFactory.getInstance("MySQL").generateSelect(source, params, meta, 1, true));
		assertEquals("SELECT TOP 1 ID,NAME" + where, SqlGeneratorFactory.getInstance("Microsoft SQL Server").generateSelect(source, params, meta, 1, true));
		assertEquals("SELECT ID,NAME" + where + " FETCH NEXT 1 ROWS ONLY", SqlGeneratorFactory.getInstance("Apache Derby").generateSelect(source, params, meta, 1, true));
		// Four placeholders in order: the key for ON, NAME for UPDATE, then NAME and ID for
		// INSERT.
		assertEquals("MERGE INTO T17_SRC t USING DUAL ON (t.ID=?) WHEN MATCHED THEN UPDATE SET t.NAME=? WHEN NOT MATCHED THEN INSERT (t.NAME,t.ID) VALUES(?,?)",
				SqlGeneratorFactory.getInstance("Oracle").generateMergeSql(target, meta));
		assertEquals("MERGE INTO T17_SRC AS t USING (SELECT 1 AS dual) AS s ON (t.ID=?) WHEN MATCHED THEN UPDATE SET t.NAME=? WHEN NOT MATCHED THEN INSERT (NAME,ID) VALUES(?,?);",
				SqlGeneratorFactory.getInstance("Microsoft SQL Server").generateMergeSql(target, meta));
	}

	@Test
	void rollsBackADatabaseServiceOnError() throws Exception {
		QueryManager queryManager = (QueryManager) runtime.getBean("query");
		// BeginTransaction and RollbackTransaction get the same array, naming data source t17 in
		// slot 1.
		Object[] tx = { null, "t17" };
		new BeginTransaction(new Activity()).execute(tx);
		RecordImpl request = new RecordImpl(queryManager.recordManager.get("T17_ROW"));
		request.setFieldValue("ID", 1);
		request.setFieldValue("NAME", "x");
		// ExecuteQuery writes its result record into slot 0 of this array, which is read below.
		Object[] args = { null, "T17_UPDATE", null, request };
		try {
			new ExecuteQuery(new Activity()).execute(args);
			// Inside the open transaction, ID 1 is now x.
			assertEquals("1", ((Record) args[0]).getFieldValue("count").toString());
			request.setFieldValue("ID", 2);
			// ID 2 already exists in T17_SRC, so the insert throws DuplicateKeyException.
			new ExecuteQuery(new Activity()).execute(null, "T17_INSERT", null, request);
		} catch (DuplicateKeyException e) {
			// The rollback also undoes the earlier update, so ID 1 reads a again.
			new RollbackTransaction(new Activity()).execute(tx);
		}
		assertEquals("a", jdbc.queryForObject("SELECT NAME FROM T17_SRC WHERE ID = ?", String.class, 1));
	}

	/** One page of the table job: extract from the check point, load, keep the check point, log; 1 when the table ended. */
	static int page(Activity activity) throws Exception {
		TransactionContextBean.getInstance().initVariables();
		AdapterParameter in = new AdapterParameter();
		in.setAdapterId("T17");
		in.setInterface(MessageBeans.SINGLETON.interfaceManager.get("T17_IF"));
		// Extract half: take a session, read T17_IF's table meta, log RB, read the page from the
		// check point, give the session back.
		new ActiveRoundRobineSession(activity).execute(in);
		new AnalyzeTableMeta(activity).execute(in, true);
		new LoggingBatch(activity).execute("RB", in, null);
		new ExtractRequest(activity).execute(in);
		new ReleaseSession(activity).execute(in, false);

		// Load half: a parameter built from in and given service T17_SV; WriteRequest puts into
		// T17_OUT the rows ExtractRequest read, as the row counts in the test show.
		AdapterParameter out = new AdapterParameter(in);
		out.setService(MessageBeans.SINGLETON.serviceManager.get("T17_SV"));
		out.setResponseSync(false);
		new ActiveRoundRobineSession(activity).execute(out);
		new AnalyzeTableMeta(activity).execute(out, false);
		new WriteRequest(activity).execute(out);

		// The check point moves only after the load, so if WriteRequest throws, the check point is
		// not moved.
		new UpdateCheckPoint(activity).execute(in);
		// 0 while more rows may follow and 1 when the table ended, as the test's three pages show.
		int end = new IsMoreData(activity).execute(in);
		new LoggingBatch(activity).execute("RE", in, null);
		return end;
	}

	@Test
	void extractsATableInPagesFromItsCheckPoint() throws Exception {
		Activity activity = new Activity();
		// The first page loads SEQ 1 and 2 and reports more.
		assertEquals(0, page(activity));
		assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM T17_OUT", Integer.class));
		// a new run (as after a stop) resumes after the check point
		assertEquals(1, page(activity));
		// The second page loads SEQ 3 and reports the end.
		assertEquals(Arrays.asList("a", "b", "c"), jdbc.queryForList("SELECT NAME FROM T17_OUT ORDER BY SEQ", String.class));
		// Each page logs one RB and one RE; sorted by code, RB comes before RE.
		assertEquals(Arrays.asList("RB", "RB", "RE", "RE"), jdbc.queryForList("SELECT LOG_CODE FROM IGT_BATCH_LOG WHERE INTERFACE_SERVICE_ID = ? ORDER BY LOG_CODE", String.class, "T17_IF"));
		// The last key joins the last loaded row's DT and SEQ with an underscore: 20261212 and 3.
		assertEquals("20261212_3", jdbc.queryForObject("SELECT MAX(TABLE_LAST_KEY) FROM IGT_BATCH_LOG WHERE INTERFACE_SERVICE_ID = ?", String.class, "T17_IF"));
		// a row after a gap in the sequence is held back once: an empty page that keeps the check point
		jdbc.update("INSERT INTO T17_IN VALUES ('20261212', 5, 'e')");
		// The page returns 0, reporting more data, although it loaded no row.
		assertEquals(0, page(activity));
		assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM T17_OUT", Integer.class));
	}
}
