/*
 * Defines the privilege names as string constants grouped by management area, most values being
 * the constant's words in camel case, such as SERVICE_EDITOR holding "ServiceEditor". Names mostly
 * come in Editor and Viewer pairs, a few areas add a Control name, and migration has only an
 * Editor name. Because the values are plain strings, any code comparing them must match the exact
 * spelling and capitals shown here.
 */
package com.quaredex.igate.imanager;

public interface Privileges {

    // Instance Management
    public static final String INSTANCE_EDITOR = "InstanceEditor";

    /**
     * Pairs with INSTANCE_EDITOR as the viewer name for the same area; the other VIEWER constants
     * pair with their EDITOR constants in the same way.
     */
    public static final String INSTANCE_VIEWER = "InstanceViewer";

    // Service Management
    public static final String SERVICE_EDITOR = "ServiceEditor";

    public static final String SERVICE_VIEWER = "ServiceViewer";

    /**
     * Operation and query names sit in the Service Management group beside the service names.
     */
    public static final String OPERATION_EDITOR = "OperationEditor";

    public static final String OPERATION_VIEWER = "OperationViewer";

    public static final String QUERY_EDITOR = "QueryEditor";

    public static final String QUERY_VIEWER = "QueryViewer";

    // Interface Management
    public static final String INTERFACE_EDITOR = "InterfaceEditor";

    public static final String INTERFACE_VIEWER = "InterfaceViewer";

    // Message Management
    public static final String RECORD_EDITOR = "RecordEditor";

    public static final String RECORD_VIEWER = "RecordViewer";

    public static final String EXCEPTION_CODE_EDITOR = "ExceptionCodeEditor";

    public static final String EXCEPTION_CODE_VIEWER = "ExceptionCodeViewer";

    /**
     * The constant name runs STANDARDCODE together, but the value keeps the split "StandardCode".
     */
    public static final String STANDARDCODE_EDITOR = "StandardCodeEditor";

    public static final String STANDARDCODE_VIEWER = "StandardCodeViewer";

    public static final String INTERFACE_POLICY_EDITOR = "InterfacePolicyEditor";

    public static final String INTERFACE_POLICY_VIEWER = "InterfacePolicyViewer";

    public static final String INTERFACE_RESTRICTION_EDITOR = "InterfaceRestrictionEditor";

    public static final String INTERFACE_RESTRICTION_VIEWER = "InterfaceRestrictionViewer";

    public static final String ONLINE_HEADER_MAPPING_POLICY_EDITOR = "OnlineHeaderMappingPolicyEditor";

    public static final String ONLINE_HEADER_MAPPING_POLICY_VIEWER = "OnlineHeaderMappingPolicyViewer";

    public static final String SERVICE_POLICY_EDITOR = "ServicePolicyEditor";

    public static final String SERVICE_POLICY_VIEWER = "ServicePolicyViewer";

    public static final String SERVICE_RESTRICTION_EDITOR = "ServiceRestrictionEditor";

    public static final String SERVICE_RESTRICTION_VIEWER = "ServiceRestrictionViewer";

    public static final String TRANSACTION_CONTEXT_EDITOR = "TransactionContextEditor";

    public static final String TRANSACTION_CONTEXT_VIEWER = "TransactionContextViewer";

    public static final String RESERVED_SCHEDULE_EDITOR = "ReservedScheduleEditor";

    public static final String RESERVED_SCHEDULE_VIEWER = "ReservedScheduleViewer";

    // Adapter Management
    public static final String ADAPTER_EDITOR = "AdapterEditor";

    public static final String ADAPTER_VIEWER = "AdapterViewer";

    /**
     * AdapterWizard values are distinct strings from the Adapter ones, so an exact match on one
     * never equals the other.
     */
    public static final String ADAPTER_WIZARD_EDITOR = "AdapterWizardEditor";

    public static final String ADAPTER_WIZARD_VIEWER = "AdapterWizardViewer";

    public static final String CONNECTOR_EDITOR = "ConnectorEditor";

    public static final String CONNECTOR_VIEWER = "ConnectorViewer";

    public static final String MAPPING_EDITOR = "MappingEditor";

    public static final String MAPPING_VIEWER = "MappingViewer";

    public static final String MESSAGE_EDITOR = "MessageEditor";

    public static final String MESSAGE_VIEWER = "MessageViewer";

    /**
     * The constant name runs THREADPOOL together, while the value is "ThreadPool".
     */
    public static final String THREADPOOL_EDITOR = "ThreadPoolEditor";

    public static final String THREADPOOL_VIEWER = "ThreadPoolViewer";

    /**
     * One of five Control names, alongside ACTIVITY_CONTROL, CONNECTOR_CONTROL, JOB_CONTROL and
     * DATA_TRANASCTION_LOG_CONTROL; each sits beside its area's Editor and Viewer names.
     */
    public static final String ADAPTER_CONTROL = "AdapterControl";

    public static final String ACTIVITY_EDITOR = "ActivityEditor";

    public static final String ACTIVITY_VIEWER = "ActivityViewer";

    public static final String ACTIVITY_CONTROL = "ActivityControl";

    /**
     * Declared after the activity names, but it belongs with CONNECTOR_EDITOR and CONNECTOR_VIEWER
     * declared above.
     */
    public static final String CONNECTOR_CONTROL = "ConnectorControl";

    public static final String JOB_EDITOR = "JobEditor";

    public static final String JOB_VIEWER = "JobViewer";

    public static final String JOB_CONTROL = "JobControl";

    // Log Management
    public static final String EXCEPTION_LOG_EDITOR = "ExceptionLogEditor";

    public static final String EXCEPTION_LOG_VIEWER = "ExceptionLogViewer";

    /**
     * These three constants are named with the DATA_TRANASCTION_LOG prefix, while their values
     * start with "DataTransactionLog", so a text search by name and one by value need different
     * spellings.
     */
    public static final String DATA_TRANASCTION_LOG_CONTROL = "DataTransactionLogControl";

    public static final String DATA_TRANASCTION_LOG_EDITOR = "DataTransactionLogEditor";

    public static final String DATA_TRANASCTION_LOG_VIEWER = "DataTransactionLogViewer";

    // Calendar Management
    public static final String CALENDAR_EDITOR = "CalendarEditor";

    public static final String CALENDAR_VIEWER = "CalendarViewer";

    // Operation Management
    public static final String MIGRATION_EDITOR = "MigrationEditor";

    public static final String JAVA_PROJECT_EDITOR = "JavaProjectEditor";

    public static final String JAVA_PROJECT_VIEWER = "JavaProjectViewer";

    // Reply Emulate Management
    public static final String REPLY_EMULATE_EDITOR = "ReplyEmulateEditor";

    public static final String REPLY_EMULATE_VIEWER = "ReplyEmulateViewer";

    // SAF Management
    public static final String SAF_MESSAGE_EDITOR = "SafMessageEditor";

    public static final String SAF_MESSAGE_VIEWER = "SafMessageViewer";

    // Statistics Management
    public static final String DASHBOARD_EDITOR = "DashBoardEditor";

    public static final String DASHBOARD_VIEWER = "DashBoardViewer";

    // CronExpression Management
    public static final String CRONEXPRESSION_EDITOR = "CronExpressionEditor";

    public static final String CRONEXPRESSION_VIEWER = "CronExpressionViewer";

    /**
     * File repository and external line names sit under the CronExpression heading but carry their
     * own values, unrelated to cron expressions.
     */
    public static final String FILE_REPOSITORY_EDITOR = "FileRepositoryEditor";

    public static final String FILE_REPOSITORY_VIEWER = "FileRepositoryViewer";

    public static final String EXTERNAL_LINE_EDITOR = "ExternalLineEditor";

    public static final String EXTERNAL_LINE_VIEWER = "ExternalLineViewer";

    // MappingDictionary Management
    public static final String MAPPINGDICTIONARY_EDITOR = "MappingDictionaryEditor";

    public static final String MAPPINGDICTIONARY_VIEWER = "MappingDictionaryViewer";

    /**
     * Test case names follow the mapping dictionary group with no heading of their own.
     */
    public static final String TEST_CASE_EDITOR = "TestCaseEditor";

    public static final String TEST_CASE_VIEWER = "TestCaseViewer";

}
