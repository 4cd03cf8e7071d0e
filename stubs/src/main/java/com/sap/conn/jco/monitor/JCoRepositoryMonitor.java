// Stand-in for SAP JCo's JCoRepositoryMonitor: metadata cache figures of a repository.
package com.sap.conn.jco.monitor;

import java.util.List;

/**
 * Metadata figures of a repository.
 */
public interface JCoRepositoryMonitor {
	/** Last lookup, epoch ms. */
	long getLastAccessTimestamp();

	/** Last lookup that read the SAP system, epoch ms. */
	long getLastRemoteQueryTimestamp();

	/** Function templates known. */
	int getFunctionMetaDataCount();

	/** Structure types known. */
	int getTypeMetaDataCount();

	/** Class metadata known. */
	int getClassMetaDataCount();

	/** Destinations that use the repository. */
	List<String> getDestinationIDs();
}
