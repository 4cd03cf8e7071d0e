-- Rows the four starts need: their instance rows, thread pools, built-in activities and the instance property definitions.
-- iManager (instance type 'A'): its instance row (igate.name=iManager) and the definitions of the instance properties it reads.
INSERT INTO igt_instance (instance_id, instance_type, instance_address, instance_node, log_level, down_status) VALUES ('iManager', 'A', '127.0.0.1', 'localhost', 'INFO', 'N');
INSERT INTO igt_property (property_id, property_key, property_value, property_desc, cipher_yn, require_yn, cache_yn) VALUES
('Property.Instance', 'jmx.service.url', NULL, 'JMX service URL of the instance', 'N', 'N', 'N'),
('Property.Instance', 'jmx.service.port', NULL, 'JMX port of the instance', 'N', 'N', 'N'),
('Property.Instance', 'jmx.service.user', NULL, 'JMX user', 'N', 'N', 'N'),
('Property.Instance', 'jmx.service.password', NULL, 'JMX password', 'Y', 'N', 'N'),
('Property.Instance', 'externalAddress', NULL, 'Address other instances reach it at', 'N', 'N', 'N'),
('Property.Instance', 'monitor.url', NULL, 'WebSocket URL of iMonitor for the dashboards', 'N', 'N', 'N'),
('Property.Instance', 'migration.source', NULL, 'Addresses allowed to push migrations here', 'N', 'N', 'N'),
('Property.Instance', 'migration.target', NULL, 'URL of the iManager that migrations are pushed to', 'N', 'N', 'N'),
('Property.Instance', 'migration.untrustedCerts', NULL, 'Trust any certificate of the migration target', 'N', 'N', 'N'),
('Property.Instance', 'migration.timeout', NULL, 'Timeout of a migration push (ms)', 'N', 'N', 'N');
-- iGate: runtime instance 'T' on loopback; JMXMP (jmx.service.url/port) for iManager's JmxProxyFactory.
INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES ('iGate', 'N', '127.0.0.1', 'iGate', 'T', 'INFO');
INSERT INTO IGT_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('iGate', 'jmx.service.url', 'service:jmx:jmxmp://127.0.0.1:9181');
INSERT INTO IGT_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('iGate', 'jmx.service.port', '9181');
-- Thread pools of the runtime: inbound connectors, interfaces (files, schedules), jobs, NIO selectors.
INSERT INTO IGT_THREAD_POOL (THREAD_POOL_ID, REJECT_POLICY, REJECT_WARN_YN, SYSTEM_YN, THREAD_IDLE, THREAD_MAX, THREAD_MIN, THREAD_POOL_DESC, THREAD_THRESHOLD) VALUES ('connector', 'C', 'Y', 'Y', 60000, 200, 0, 'connector', 0);
INSERT INTO IGT_THREAD_POOL (THREAD_POOL_ID, REJECT_POLICY, REJECT_WARN_YN, SYSTEM_YN, THREAD_IDLE, THREAD_MAX, THREAD_MIN, THREAD_POOL_DESC, THREAD_THRESHOLD) VALUES ('job', 'C', 'Y', 'Y', 60000, 50, 0, 'job', 0);
INSERT INTO IGT_THREAD_POOL (THREAD_POOL_ID, REJECT_POLICY, REJECT_WARN_YN, SYSTEM_YN, THREAD_IDLE, THREAD_MAX, THREAD_MIN, THREAD_POOL_DESC, THREAD_THRESHOLD) VALUES ('interface', 'C', 'Y', 'Y', 60000, 50, 0, 'interface', 0);
INSERT INTO IGT_THREAD_POOL (THREAD_POOL_ID, REJECT_POLICY, REJECT_WARN_YN, SYSTEM_YN, THREAD_IDLE, THREAD_MAX, THREAD_MIN, THREAD_POOL_DESC, THREAD_THRESHOLD) VALUES ('selector', 'C', 'Y', 'Y', 60000, 20, 0, 'selector', 0);
-- The built-in activities the code names (ActivityInitializer, OperationEngine, FileUtils, file mappings).
INSERT INTO IGT_ACTIVITY (ACTIVITY_ID, ACTIVITY_CLASS_NAME, ACTIVITY_NAME, ACTIVITY_TYPE, ACTIVITY_LOG_LEVEL) VALUES ('ExecuteQuery', 'com.quaredex.igate.activity.query.ExecuteQuery', 'ExecuteQuery', 'A', 'INFO');
INSERT INTO IGT_ACTIVITY (ACTIVITY_ID, ACTIVITY_CLASS_NAME, ACTIVITY_NAME, ACTIVITY_TYPE, ACTIVITY_LOG_LEVEL) VALUES ('OrchestrateService', 'com.quaredex.igate.activity.service.OrchestrateService', 'OrchestrateService', 'A', 'INFO');
INSERT INTO IGT_ACTIVITY (ACTIVITY_ID, ACTIVITY_CLASS_NAME, ACTIVITY_NAME, ACTIVITY_TYPE, ACTIVITY_LOG_LEVEL) VALUES ('MappingServiceResponse', 'com.quaredex.igate.activity.service.MappingServiceResponse', 'MappingServiceResponse', 'A', 'INFO');
INSERT INTO IGT_ACTIVITY (ACTIVITY_ID, ACTIVITY_CLASS_NAME, ACTIVITY_NAME, ACTIVITY_TYPE, ACTIVITY_LOG_LEVEL) VALUES ('LoggingTrace', 'com.quaredex.igate.activity.adapter.LoggingTrace', 'LoggingTrace', 'A', 'INFO');
INSERT INTO IGT_ACTIVITY (ACTIVITY_ID, ACTIVITY_CLASS_NAME, ACTIVITY_NAME, ACTIVITY_TYPE, ACTIVITY_LOG_LEVEL) VALUES ('VerifyServiceResponse', 'com.quaredex.igate.activity.interfaces.VerifyServiceResponse', 'VerifyServiceResponse', 'A', 'INFO');
INSERT INTO IGT_ACTIVITY (ACTIVITY_ID, ACTIVITY_CLASS_NAME, ACTIVITY_NAME, ACTIVITY_TYPE, ACTIVITY_LOG_LEVEL) VALUES ('ExecuteBatch', 'com.quaredex.igate.activity.interfaces.ExecuteBatch', 'ExecuteBatch', 'A', 'INFO');
-- iLogger: instance 'L' on loopback; trace logs on logger.port, JMXMP for iManager's traceLogViewer/jsonConverter.
INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES ('iLogger', 'N', '127.0.0.1', 'iLogger', 'L', 'INFO');
INSERT INTO IGT_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('iLogger', 'logger.port', '9082');
INSERT INTO IGT_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('iLogger', 'jmx.service.url', 'service:jmx:jmxmp://127.0.0.1:9182');
INSERT INTO IGT_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('iLogger', 'jmx.service.port', '9182');
-- iMonitor: instance 'M' on loopback; snapshots on monitor.port, dashboards at monitor.url (WebSocket /iMonitor on its HTTP port).
INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES ('iMonitor', 'N', '127.0.0.1', 'iMonitor', 'M', 'INFO');
INSERT INTO IGT_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('iMonitor', 'monitor.port', '9083');
INSERT INTO IGT_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('iMonitor', 'monitor.url', 'ws://{host}:8083/iMonitor');
-- Transaction context variables the runtime sets (transaction, interface, service and message ids).
INSERT INTO IGT_TRANSACTION_CONTEXT (VARIABLE_ID, VARIABLE_DESC, VARIABLE_TYPE) VALUES ('TID', 'transaction id', 'java.lang.String'), ('IID', 'interface id', 'java.lang.String'), ('SID', 'service id', 'java.lang.String'), ('MID', 'message id', 'java.lang.String');
-- The empty record that individual records are built on (IMessageBuilder.EMPTY_RECORD: HEAD/BODY file protocol messages, table messages).
INSERT INTO IGT_RECORD (RECORD_ID, RECORD_NAME, RECORD_TYPE, PRIVATE_YN, UPDATE_VERSION) VALUES ('EFD_INDIVIDUAL', 'EFD_INDIVIDUAL', 'R', 'N', 0);
-- The data source igate of named queries (a query's DATA_SOURCE): the JNDI name that the iGate start binds (WEB-INF/jetty-env.xml).
INSERT INTO IGT_PROPERTY (PROPERTY_ID, PROPERTY_KEY, PROPERTY_VALUE, CACHE_YN, CIPHER_YN, REQUIRE_YN) VALUES ('List.Query.DataSource', 'igate', 'jdbc/igate', 'Y', 'N', 'N');
