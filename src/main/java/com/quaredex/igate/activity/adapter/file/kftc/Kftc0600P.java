/*
 * Drives the 0600/0610 opening handshake of a Kftc0600 file session and rejects center mode at
 * initialization. When sending, open() sends 0600 with process code 001 and requires a 0610/001
 * answer carrying response 000. When receiving, it skips health checks and logs the incoming
 * message. It then checks the 0600/001 request's user id and password against the file.userId and
 * file.password properties and replies 0610 with the resulting code. Passwords travel as plain
 * fields rather than through the inherited cipher.
 */
package com.quaredex.igate.activity.adapter.file.kftc;

import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.password.Password;

import org.apache.commons.lang3.StringUtils;

public class Kftc0600P extends Kftc0600 {

	public Kftc0600P(Activity meta) {
		super(meta);

		this.dateOffset = 4;
	}

	@Override
	protected void initialize(Object... args) throws IGateException {
		super.initialize(args);

		// Center mode is not allowed here. The parent's initialization has already run when this
		// fails with args[0] as the message.
		if (center) {
			throw new IllegalArgumentException((String) args[0]);
		}
	}

	@Override
	protected boolean open() throws IGateException {
		if (sending) {
			if (!activateSend()) {
				return false;
			}

			// The file date and name are taken from the repository's primary key only after
			// activateSend succeeds and before the 0600 request is built.
			fileDate = fileRepository.getPk().getFileDate();
			fileName = fileRepository.getPk().getFileName();

			// Waits for a reply that passes defaultPredicate and whose message and process codes
			// join to 0610/001.
			Record recv = sendMessage(create0600("0600", "000", "001"), (t) -> defaultPredicate.test(t) && "0610/001".equals(getMessageCode(t) + '/' + getProcessCode(t)));

			String responseCode = getResponse(recv);
			if (!"000".equals(responseCode)) {
				// 파일 발송 요구가 실패시
				fileRepository.setFileStatus('R');
				fileUtils.updateStatus(fileRepository, false);
				fileRepository = null;

				throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", adapter.getAdapterId(), responseCode);
			}
		} else {
			Object requestData = adapterParameter.getRequestData();

			Record recv = null;
			try {
				// A health check consumes the request and yields null. Otherwise the data is
				// parsed, and a null parse result is handled the same way.
				recv = doHealthCheck(requestData) ? null : parseMessage(requestData);
				if (null == recv) {
					// 헬스체크 또는 빈 전문은 로깅 없이 종료
					requestData = null;
					return false;
				}
			} finally {
				// This also runs when parseMessage throws, so a malformed request is still logged
				// as IFR with a null record. The request data and its timestamps double as the
				// response side of the log entry.
				if (null != loggingActivity && null != requestData) {
					adapterParameter.setResponseData(requestData);
					adapterParameter.setResponseStartTimestamp(adapterParameter.getRequestStartTimestamp());
					adapterParameter.setResponseEndTimestamp(adapterParameter.getRequestEndTimestamp());

					makeLoggingData(false, adapterParameter, recv);
					loggingData("IFR", adapterParameter);
				}
			}

			String messageCode = getMessageCode(recv);
			if ("0600".equals(messageCode)) {
				// The messageCode variable is reused, first for the process code, which must be
				// 001, and then for the user id.
				messageCode = getProcessCode(recv);
				if (!"001".equals(messageCode)) {
					throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", adapter.getAdapterId(), "open", "0600/" + messageCode);
				}

				String responseCode = "000";

				String userId = adapter.getProperty("file.userId", (String) null);

				messageCode = getUserId(recv);
				// Credentials are checked only when file.userId is set, and the password only when
				// file.password is also set. A wrong user id yields responseUser, a wrong password
				// yields responsePassword, and otherwise the code stays 000.
				if (!StringUtils.isBlank(userId)) {
					String userPassword = adapter.getProperty("file.password", (String) null);
					if (!userId.equals(messageCode)) {
						responseCode = responseUser;

						if (logger.isWarnEnabled()) {
							MessageLog.warn(logger, "EGAT0042", "[EGAT0042] Invalid user {1} at {0}", adapter.getAdapterId(), messageCode);
						}
					} else if (!StringUtils.isBlank(userPassword) && !Password.decrypt(userPassword).equals(decryption(recv))) {
						responseCode = responsePassword;

						if (logger.isWarnEnabled()) {
							MessageLog.warn(logger, "EGAT0043", "[EGAT0043] Invalid password of {1} at {0}", adapter.getAdapterId(), messageCode);
						}
					}
				}

				// The 0610 reply is written even when the check fails, so the peer receives the
				// code. open() then returns false for anything other than 000.
				recv = create0600("0610", responseCode, "001");

				writeMessage(recv);

				return "000".equals(responseCode);
			}

			// Any message code other than 0600 is rejected with EGAT0040.
			throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", adapter.getAdapterId(), "open", messageCode);
		}

		return true;
	}

	@Override
	protected char[] getKey(String organization, String authentication, String dttm) {
		throw new UnsupportedOperationException("getKey");
	}

	@Override
	protected String encryption(long dttm) {
		return adapter.getProperty("file.password", (String) null);
	}

	@Override
	protected String decryption(Record data) {
		return getPassword(data);
	}

	@Override
	protected void callUpdateReservedSchedule() {
		updateReservedSchedule();
	}
}
