/*
 * Translates between JDBC java.sql.Types codes and the single-character field type codes used by
 * message fields. It also reads table and column metadata through the database connectors
 * registered for an adapter. The bean stores itself in a static SINGLETON for callers outside
 * Spring injection. Metadata calls use the first database connector that answers and fall back to
 * the next one on failure.
 */
package com.quaredex.igate.database;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.connector.IOutBoundConnector;
import com.quaredex.igate.connector.database.IDatabaseConnector;
import com.quaredex.igate.exception.IGateAdapterException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Field;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(DatabaseMetaDataManager.BEAN)
public class DatabaseMetaDataManager implements DatabaseMetaDataMBean {
  public static final String BEAN = "databaseMetaData";

  public static DatabaseMetaDataManager SINGLETON;

  @Autowired
  protected AdapterManagerBean adapterManagerBean;

  @PostConstruct
  public void initialize() {
    // SINGLETON stays unset until Spring runs this method after construction.
    SINGLETON = this;
  }

  /**
   * Several SQL types collapse to one code, so translateFieldToSql does not always give back the
   * original type. BIT gives 'B', which maps back to TINYINT; REAL gives 'D', back to DOUBLE; BLOB
   * gives 'A', back to VARBINARY; DATE and TIME give 'p', back to TIMESTAMP. Types not listed,
   * such as ARRAY, raise IllegalArgumentException.
   */
  public char translateSqlToField(int sqlType, int length, int scale) {
    switch (sqlType) {
    case Types.BIT: // -7
    case Types.TINYINT: // -6
      return 'B';

    case Types.SMALLINT: // 5
      return 'S';

    case Types.INTEGER: // 4
      return 'I';

    case Types.BIGINT: // -5
      return 'L';

    case Types.FLOAT: // 6
      return 'F';

    case Types.REAL: // 7
    case Types.DOUBLE: // 8
      return 'D';

    case Types.NUMERIC: // 2
    case Types.DECIMAL: // 3
      return 'N';

    case Types.BINARY: // -2
    case Types.VARBINARY: // -3
    case Types.LONGVARBINARY: // -4
    case Types.BLOB: // 2004
      return 'A';

    case Types.BOOLEAN: // 16
      return 'b';

    case Types.CHAR: // 1
    case Types.NCHAR: // -15
    case Types.LONGNVARCHAR: // -16
    case Types.LONGVARCHAR: // -1
    case Types.VARCHAR: // 12
    case Types.NVARCHAR: // -9
    case Types.CLOB: // 2005
    case Types.NCLOB: // 2011
      return 'T';

    case Types.DATE: // 91
    case Types.TIME: // 92
    case Types.TIMESTAMP: // 93
    case Types.TIMESTAMP_WITH_TIMEZONE: // 2014
      return 'p';

    default:
      throw new IllegalArgumentException("SqlType=" + sqlType);
    }
  }

  /**
   * Each code maps to exactly one SQL type except 'T', which becomes NVARCHAR when the
   * FieldNString option key is present, whatever its value, and VARCHAR otherwise.
   */
  public int translateFieldToSql(Field field) {
    switch (field.getType()) {
    case 'B':
      return Types.TINYINT;

    case 'S':
      return Types.SMALLINT;

    case 'I':
      return Types.INTEGER;

    case 'L':
      return Types.BIGINT;

    case 'F':
      return Types.FLOAT;

    case 'D':
      return Types.DOUBLE;

    case 'N':
      return Types.NUMERIC;

    case 'A':
      return Types.VARBINARY;

    case 'b':
      return Types.BOOLEAN;

    case 'T':
      return field.getFieldOptions().containsKey("FieldNString") ? Types.NVARCHAR : Types.VARCHAR;

    case 'p':
      return Types.TIMESTAMP;

    default:
      throw new IllegalArgumentException("FieldType=" + field.getFieldType());
    }
  }

  public List<Map<String, String>> getTables(String adapterId, String tableNamePattern) throws SQLException, IGateException {
    Throwable throwed = null;
    // Connectors that are not IDatabaseConnector are skipped, and the first one that returns ends
    // the loop. Each failure replaces the one kept before, so only the last failure is rethrown.
    for (IOutBoundConnector connector : adapterManagerBean.getRegistered(adapterId)) {
      if (connector instanceof IDatabaseConnector) {
        try {
          return ((IDatabaseConnector) connector).getTables(tableNamePattern);
        } catch (Throwable t) {
          throwed = t;
        }
      }
    }

    // The kept failure is rethrown with its own type. When the adapter has no database connector
    // at all, EGRT0063 is raised instead.
    if (null != throwed) {
      if (throwed instanceof IGateException)
        throw (IGateException) throwed;

      if (throwed instanceof SQLException)
        throw (SQLException) throwed;

      if (throwed instanceof RuntimeException)
        throw (RuntimeException) throwed;

      throw (Error) throwed;
    }

    throw new IGateAdapterException(adapterId, "EGRT0063", "[EGRT0063] There is no normal connector on the adapter {0}",
        new Object[] { adapterId });
  }

  /**
   * Uses the same connector fallback as getTables, here to read the column list of one table.
   */
  public List<com.quaredex.igate.repository.meta.Field> getColumns(String adapterId, String tableName) throws SQLException, IGateException {
    Throwable throwed = null;
    for (IOutBoundConnector connector : adapterManagerBean.getRegistered(adapterId)) {
      if (connector instanceof IDatabaseConnector) {
        try {
          return ((IDatabaseConnector) connector).getColumns(tableName);
        } catch (Throwable t) {
          throwed = t;
        }
      }
    }

    if (null != throwed) {
      if (throwed instanceof IGateException)
        throw (IGateException) throwed;

      if (throwed instanceof SQLException)
        throw (SQLException) throwed;

      if (throwed instanceof RuntimeException)
        throw (RuntimeException) throwed;

      throw (Error) throwed;
    }

    throw new IGateAdapterException(adapterId, "EGRT0063", "[EGRT0063] There is no normal connector on the adapter {0}",
        new Object[] { adapterId });
  }
}
