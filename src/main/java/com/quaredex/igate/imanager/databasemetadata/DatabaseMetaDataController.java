/*
 * Serves table-name and column metadata for a database adapter by asking each runtime instance's
 * DatabaseMetaDataMBean proxy in turn. Both handlers put the answer in the model attribute
 * "object". If no instance answers, they put the last failure in "error" instead.
 */
package com.quaredex.igate.imanager.databasemetadata;

import com.quaredex.igate.database.DatabaseMetaDataMBean;
import com.quaredex.igate.imanager.jmx.JmxProxyFactory;
import com.quaredex.imanager.controller.BaseController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(DatabaseMetaDataController.URI)
public class DatabaseMetaDataController extends BaseController {

	public static final String URI = "/igate/databaseMetaData";

	@Autowired
	protected JmxProxyFactory jmxProxyFactory;

	@RequestMapping(path = "/tableName")
	public void getTableName(@RequestParam("adapterId") String adapterId, @RequestParam(name = "tableNamePattern", required = false) String tableNamePattern, Model model) throws Exception {
		// Holds the most recent failure. It stays null when the instance list is empty, so the
		// model then gets neither "object" nor "error".
		Throwable throwable = null;
		try {
			// The first runtime instance that answers supplies the result
			for (String instanceId : jmxProxyFactory.getRuntimeInstances()) {
				try {
					model.addAttribute("object", jmxProxyFactory.getMBeanProxy(instanceId, "igate:name=databaseMetaData", DatabaseMetaDataMBean.class).getTables(adapterId, tableNamePattern));
					// Returning here skips the error block, so an earlier instance's failure is
					// dropped once a later one answers. With instances A and B, if A throws and B
					// answers, only "object" is set.
					return;
				} catch (Exception e) {
					throwable = e;
				}
			}
		} catch (Throwable t) {
			// This catches a failure of getRuntimeInstances itself and any Error thrown by a
			// proxy, which the inner catch of Exception lets through; either one ends the loop.
			throwable = t;
			if (logger.isDebugEnabled()) {
				logger.debug(t.getMessage(), t);
			}
		}
		if (null != throwable) {
			if (logger.isErrorEnabled()) {
				// Only the message is logged at error level; a stack trace is logged only at
				// debug, and only for failures caught by the outer block.
				logger.error(throwable.getMessage());
			}
			model.addAttribute("error", throwable);
		}
	}

	@RequestMapping(path = "/tableColumn")
	public void getTableColumn(@RequestParam("adapterId") String adapterId, @RequestParam("tableName") String tableName, Model model) throws Exception {
		Throwable throwable = null;
		try {
			// The first runtime instance that answers supplies the result
			for (String instanceId : jmxProxyFactory.getRuntimeInstances()) {
				try {
					model.addAttribute("object", jmxProxyFactory.getMBeanProxy(instanceId, "igate:name=databaseMetaData", DatabaseMetaDataMBean.class).getColumns(adapterId, tableName));
					return;
				} catch (Exception e) {
					throwable = e;
				}
			}
		} catch (Throwable t) {
			throwable = t;
			if (logger.isDebugEnabled()) {
				logger.debug(t.getMessage(), t);
			}
		}
		if (null != throwable) {
			if (logger.isErrorEnabled()) {
				logger.error(throwable.getMessage());
			}
			model.addAttribute("error", throwable);
		}
	}

}
