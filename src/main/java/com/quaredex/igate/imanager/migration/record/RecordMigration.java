package com.quaredex.igate.imanager.migration.record;

import com.quaredex.igate.imanager.migration.BaseMigration;
import com.quaredex.igate.imanager.migration.RecordMigrationEntity;

import java.util.List;

/**
 * Migration Type
 */
public class RecordMigration extends BaseMigration {
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 4076164340117517663L;

    /**
     * Records
     */
    private List<RecordMigrationEntity> records;

    /**
     * @return the records
     */
    public List<RecordMigrationEntity> getRecords() {
        // The list is returned as held and is null until set, which the controller loops do not
        // guard.
        return records;
    }

    /**
     * @param records the records to set
     */
    public void setRecords(List<RecordMigrationEntity> records) {
        // Stored without copying, so later changes to the passed list show through.
        this.records = records;
    }
}
