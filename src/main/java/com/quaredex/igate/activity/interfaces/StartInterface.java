package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

/**
 * This activity starts interface and sets the interface response type inside
 * transaction context bean.
 * 
 * <table BORDER CELLPADDING=3 CELLSPACING=0>
 * <tr>
 * <th>Key</th>
 * <th>Source</th>
 * <th>Description</th>
 * </tr>
 * <tr>
 * <td>{@link Boolean}</td>
 * <td>input</td>
 * <td>The first parameter. Whether the interface replies.</td>
 * </tr>
 * <tr>
 * <td>{@link Boolean}</td>
 * <td>input</td>
 * <td>The second parameter. Chooses between <code>'S'</code> and
 * <code>'s'</code> when the interface replies.</td>
 * </tr>
 * </table>
 * 
 */
public class StartInterface extends AbstractActivity {
	/**
	 * reference of TransactionContextBean.
	 */
	protected final TransactionContextBean transactionContextBean = TransactionContextBean
			.getInstance();

	/**
	 * Constructor.
	 * 
	 * @param activity
	 *            the {@link Activity} object
	 */
	public StartInterface(Activity activity) {
		super(activity);
	}

	/**
	 * Activity is singleton.
	 */
	public boolean isSingleton() {
		return true;
	}

	/**
	 * Sets <code>"-Tran-Interface-Response"</code> to <code>'S'</code>,
	 * <code>'s'</code> or <code>'A'</code>.
	 * 
	 * @param params
	 *            input parameters
	 * 
	 * @see AbstractActivity#execute(java.lang.Object[])
	 */
	public int execute(Object... params) throws IGateException {
		// true,true gives 'S'; true,false gives 's'; false gives 'A' and params[1] is not read. A
		// null in a read slot throws on unboxing.
		this.transactionContextBean.setContext(
				"-Tran-Interface-Response",
				Character.valueOf(((Boolean) params[0]).booleanValue() ? (((Boolean) params[1])
						.booleanValue() ? 'S'
						: 's')
						: 'A'));
		return 0;
	}
}
