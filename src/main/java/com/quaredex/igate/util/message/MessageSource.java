/*
 * Resolves message codes for Spring's message lookup. It searches the metadata database first and
 * then, if a bundle name is set, classpath properties files, trying the requested locale and then
 * broader fallbacks in order. Results, misses included, are kept in an Ehcache cache keyed by code
 * and requested locale. initialize must run before any lookup so that the cache exists; with
 * caching off, every lookup goes to the database.
 */
package com.quaredex.igate.util.message;

import com.quaredex.igate.repository.meta.Message;
import com.quaredex.igate.repository.meta.MessagePK;
import com.quaredex.imanager.dao.GenericHibernateDao;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.annotation.PostConstruct;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.collections4.properties.PropertiesFactory;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.AbstractMessageSource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.orm.hibernate5.HibernateTemplate;

/**
 * 메시지 자원(Resource) 관리 클래스
 */
public class MessageSource extends AbstractMessageSource {

	/**
	 * Message Data Access Object
	 */
	protected GenericHibernateDao<MessagePK, Message> dao;

	/**
	 * Resource Bundle 명
	 */
	protected String bundleName;

	/**
	 * 캐쉬 사용 여부
	 */
	protected boolean caching = true;

	/**
	 * 메시지 캐쉬 객체
	 */
	protected Cache cache;

	/**
	 * 메시지 리소스 로더
	 */
	@Autowired
	private ResourceLoader resourceLoader;

	/**
	 * <p>
	 * 메시지 데이터 접근자를 설정한다.
	 * 
	 * @param hibernateTemplate
	 *            hibernate 데이터 접근자
	 */
	@Autowired
	@Qualifier("metaTemplate")
	public void setHibernateTemplate(HibernateTemplate hibernateTemplate) {

		// The DAO is built only when the template is injected, so lookups depend on this setter
		// having run.
		dao = new GenericHibernateDao<MessagePK, Message>(Message.class, hibernateTemplate);
	}

	/**
	 * <p>
	 * Resource Bundle 명을 반환한다.
	 * 
	 * @return Resource Bundle 명
	 */
	public String getBundleName() {

		return bundleName;
	}

	/**
	 * <p>
	 * Resource Bundle 명을 설정한다.
	 * 
	 * @param bundleName
	 *            Resource Bundle 명
	 */
	public void setBundleName(String bundleName) {

		this.bundleName = bundleName;
	}

	/**
	 * <p>
	 * 캐쉬 사용 여부를 설정한다.
	 * 
	 * @param caching
	 *            캐쉬 사용 여부
	 */
	public void setCaching(boolean caching) {

		this.caching = caching;
	}

	/**
	 * <p>
	 * 초기화 한다.
	 */
	@PostConstruct
	public void initialize() throws IOException, CacheException {

		/**
		 * 캐쉬 설정
		 */
		Resource resource = resourceLoader.getResource("classpath:ehcache.xml");
		// An ehcache.xml at the classpath root takes precedence over the configuration bundled in
		// this package.
		if (!resource.exists())
			resource = resourceLoader.getResource("classpath:com/quaredex/igate/util/cache/ehcache.xml");

		try (InputStream is = resource.getInputStream()) {
			CacheManager.create(is);
		}

		/**
		 * 캐쉬 생성
		 */
		if (caching) {
			// The cache is named after the Message class. With caching off it stays null, and
			// getMessageFormatInfo then skips both cache reads and writes.
			CacheManager.getInstance().addCache(Message.class.getName());
			cache = CacheManager.getInstance().getCache(Message.class.getName());
		}
	}

	@Override
	protected String resolveCodeWithoutArguments(String code, Locale locale) {

		return getMessageFormatInfo(code, locale).msgStr;
	}

	@Override
	protected MessageFormat resolveCode(String code, Locale locale) {

		MessageFormatInfo msg = getMessageFormatInfo(code, locale);
		// The MessageFormat is built once and kept on the MessageFormatInfo, so later calls that
		// get the same instance skip reparsing. Null text yields null.
		if (null == msg.msgFmt && null != msg.msgStr)
			msg.msgFmt = createMessageFormat(msg.msgStr, locale);

		return msg.msgFmt;
	}

	/**
	 * <p>
	 * 메시지 포맷 정보를 반환한다.
	 * 
	 * @return 메시지 포맷 정보
	 */
	protected MessageFormatInfo getMessageFormatInfo(String code, Locale locale) {

		// The key uses the requested locale, not the fallback that matched, so ko_KR and ko are
		// cached separately even when both resolve to the same row.
		MessagePK key = new MessagePK(code, locale.toString());
		MessageFormatInfo msg = null;

		/**
		 * 캐쉬 조회
		 */
		if (null != cache) {
			Element element = cache.get(key);
			if (null != element)
				msg = (MessageFormatInfo) element.getObjectValue();
		}

		if (null == msg) {
			// Set when a database read fails, so that this result is not cached and the next call
			// tries the database again.
			boolean throwed = false;
			try {
				/**
				 * 데이터베이스 조회
				 */
				Message message = null;
				locale: for (Locale alterLocale : getAlternateLocales(locale)) {
					try {
						message = dao.get(new MessagePK(code, alterLocale.toString()));
						if (null != message)
							break locale;
					} catch (Throwable e) {
						throwed = true;
						break locale;
					}
				}

				String msgStr = null;
				if (null != message) {
					// Only the Message category is used as stored; other categories get the code
					// as a prefix, so code E001 with text "fail {0}" becomes "[E001] fail {0}".
					if ("Message".equals(message.getMessageCategory()))
						msgStr = message.getMessageFormat();
					else
						msgStr = "[" + code + "] " + message.getMessageFormat();
				} else if (null != bundleName) {
					/**
					 * 파일 조회
					 */
					locale: for (Locale alterLocale : getAlternateLocales(locale)) {
						// Tries bundleName_locale.properties for each fallback in turn: bundle
						// messages with ko_KR tries messages_ko_KR, then messages_ko, then
						// messages_en. A missing file or a load error moves on to the next one.
						try (InputStream is = MessageSource.class.getClassLoader()
								.getResourceAsStream(bundleName + "_" + alterLocale.toString() + ".properties")) {
							if (null == is)
								continue locale;

							Properties properties = PropertiesFactory.INSTANCE.load(is);
							if (null != (msgStr = properties.getProperty(code)))
								break locale;
						} catch (Throwable libraryException) {
						}
					}
				}

				msg = new MessageFormatInfo(msgStr);
				if (null != cache && !throwed) {
					cache.put(new Element(key, msg));
					// A miss is cached too, with null text, so a missing code is served from the
					// cache afterwards instead of being looked up again.
					if (null == message) {
						if (logger.isDebugEnabled())
							logger.debug("Missing [" + code + "-" + locale.toString() + "]");
						return msg;
					}
				}
			} catch (Throwable th) {
				msg = new MessageFormatInfo(null);
				if (logger.isErrorEnabled())
					logger.error("Fail to read the message's meta [" + code + "]", th);
			}
		}

		return msg;
	}

	/**
	 * 좀 더 넓은(alternate) 범위의 로켈 정보를 반환한다.
	 * 
	 * @param locale
	 *            지정 로켈 정보
	 * @return 로컬정보 리스트
	 */
	protected List<Locale> getAlternateLocales(Locale locale) {

		/**
		 * Make a list of locales on which to search for a message.
		 */
		List<Locale> list = new LinkedList<Locale>();
		// The list runs from most to least specific and ends with English unless the language
		// already is English. For example, ko_KR gives ko_KR, ko, en, and en_US gives en_US, en.
		list.add(locale);
		if (!StringUtils.isBlank(locale.getVariant()))
			list.add(new Locale(locale.getLanguage(), locale.getCountry()));
		if (!StringUtils.isBlank(locale.getCountry()))
			list.add(new Locale(locale.getLanguage()));
		if (!Locale.ENGLISH.getLanguage().equals(locale.getLanguage()))
			list.add(Locale.ENGLISH);

		return list;
	}
}
