/*
 * Sends one 0700 telegram carrying the adapter's request data and waits for a 0710 reply. Any
 * response code other than "000" raises EGAT0041; otherwise open() returns false, which its
 * contract reads as not continuing.
 */
package com.quaredex.igate.activity.adapter.file.ccrs;

import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;

public class CcrsLoanRequest extends CcrsLoan {

	/**
	 * Constructor
	 * 
	 * @param activityMeta ACTIVITY Meta 정보
	 */
	public CcrsLoanRequest(Activity activityMeta) {
		super(activityMeta);
	}
	
    /**
	 * 파일 연결
	 * 
	 * @return 계속 진행 여부
	 * @throws IGateException IGate 예외처리
	 */
    @Override
    protected boolean open() throws IGateException {
		Record telegram = createRecord("0700");
		setOrganizationCode(telegram, adapter.getProperty("file.organization", (String)null));
		setMessageCode(telegram, "0700");
		setTransferCode(telegram, messageTransferCode[0]);
		setFileTransferCode(telegram, fileTransferCode[1]);
		setData(telegram, adapterParameter.getRequestData());
		// The reply must pass defaultPredicate and carry message code 0710, and it replaces the
		// outgoing telegram.
		telegram = sendMessage(telegram, t -> defaultPredicate.test(t) && "0710".equals(getMessageCode(t)));
		
		String response = getResponse(telegram);
		if(!"000".equals(response)) {
			throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] {adapter.getAdapterId(), response});
		}
		
		// Reached only after a "000" reply.
		return false;
    }

}
