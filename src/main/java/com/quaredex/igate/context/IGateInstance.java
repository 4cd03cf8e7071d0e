/*
 * Keeps the loaded Instance metadata for this process and enforces the licence on it. initialize
 * loads the instance, reads and decrypts the licence file, derives the host id from the network
 * card behind the instance address, then sets the expiration, cloud mode and licensed modules. The
 * static singleton is published only at the end. The MBean methods alive, refresh and dump, plus
 * any caller of verifyExpired, fail once the current time passes the expiration. The cloud fields
 * record a licensed core total and a running sum of the cores that nodes report.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.InstanceProperty;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.MappingRule;
import com.quaredex.igate.repository.meta.Record;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.util.Crypto;
import com.quaredex.igate.util.logging.LogManager;
import com.quaredex.imanager.dao.GenericHibernateDao;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.repository.meta.PropertyPK;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.util.ClassUtils;

public class IGateInstance implements PropertiedMeta, IGateInstanceMBean {

	public static final String BEAN = "iGateInstance";

	protected static IGateInstance SINGLETON;

	public static IGateInstance getInstance() {
		return IGateInstance.SINGLETON;
	}

	/**
	 * Read once from the system property igate.debug.local. When true, initialize skips the host
	 * matching, so no host or cloud licence entry is applied.
	 */
	private static final boolean localDebug = Boolean.getBoolean("igate.debug.local");

	public static boolean isLocalDebug() {
		return localDebug;
	}

	protected final Log logger = LogFactory.getLog(getClass());

	protected GenericHibernateDao<String, Instance> dao;

	protected Instance instance;

	/**
	 * 라이선스 만료 시간
	 */
	private long expiration = 0;

	/**
	 * Module ids from the licence, kept sorted; isActivated checks membership here.
	 */
	private Set<String> modules = new TreeSet<>();

	private boolean cloudHost = false;

	private int cloudLicensedCore = 0;

	private int cloudActiveCore;

	/**
	 * volatile so that readers on other threads see the latest total after clearCloudActiveSum and
	 * appendCloudActiveSum.
	 */
	private volatile int cloudActiveSum;

	/**
	 * Expiration taken from the licence's "cloudHost" entry; updateCloudExpiration switches the
	 * active expiration to this value on activation.
	 */
	private long cloudExpiration;

	@Autowired
	@Qualifier("metaTemplate")
	public void setHibernateTemplate(HibernateTemplate hibernateTemplate) {
		// The property getters below all delegate to instance, so load() must have run before any
		// of them is called.
		dao = new GenericHibernateDao<>(Instance.class, hibernateTemplate);
	}

	@Override
	public String getProperty(String propertyKey, String defaultValue) {
		return instance.getProperty(propertyKey, defaultValue);
	}

	public int getProperty(String propertyKey, int defaultValue) {
		return instance.getProperty(propertyKey, defaultValue);
	}

	public long getProperty(String propertyKey, long defaultValue) {
		return instance.getProperty(propertyKey, defaultValue);
	}

	public boolean getProperty(String propertyKey, boolean defaultValue) {
		return instance.getProperty(propertyKey, defaultValue);
	}

	public String getInstanceId() {
		return instance.getInstanceId();
	}

	public char getInstanceType() {
		return instance.getInstanceType();
	}

	public String getInstanceAddress() {
		return instance.getInstanceAddress();
	}

	public String getInstanceNode() {
		return instance.getInstanceNode();
	}

	public boolean isCloudHost() {
		return cloudHost;
	}

	public int getCloudLicensedCore() {
		return cloudLicensedCore;
	}

	/**
	 * Cores this node uses, which it reports to the cluster master for the cloud licence.
	 */
	public int getCloudActiveCore() {
		return cloudActiveCore;
	}

	public int getCloudActiveSum() {
		return cloudActiveSum;
	}

	public void clearCloudActiveSum() {
		cloudActiveSum = 0;
	}

	public void appendCloudActiveSum(int core) {
		cloudActiveSum += core;
	}

	public void updateCloudExpiration(boolean activation) {
		if (cloudHost) {
			// Deactivation sets the expiration to now, so the next verifyExpired call fails.
			// Outside cloud mode, this method changes nothing.
			this.expiration = activation ? cloudExpiration : System.currentTimeMillis();
			if (logger.isFatalEnabled()) {
				if (activation)
					MessageLog.fatal(logger, "EGCM0022", "[EGCM0022] Activate Cloud License");
				else
					MessageLog.fatal(logger, "EGCM0023", "[EGCM0023] Deactivate Cloud License");
			}
		}
	}

	@Override
	public final String alive() {
		// Runs the call with this class's loader as the thread's context loader, because JMX calls
		// may arrive on threads whose context loader differs.
		Thread.currentThread().setContextClassLoader(IGateInstance.class.getClassLoader());
		try {
			verifyExpired();
		} catch (IGateException e) {
			// Only the message is kept; the IGateException itself is not passed on as the cause.
			throw new RuntimeException(e.getMessage());
		}
		return getInstanceId();
	}

	@Override
	public final void refresh() throws IGateException {
		Thread.currentThread().setContextClassLoader(IGateInstance.class.getClassLoader());
		verifyExpired();
		load();
	}

	@Override
	public final String dump() throws IGateException {
		Thread.currentThread().setContextClassLoader(IGateInstance.class.getClassLoader());
		verifyExpired();
		String dump = toValueObject(new ValueObject()).dump();
		if (logger.isFatalEnabled()) {
			StringBuffer hitRatioBuffer = new StringBuffer();
			// Each meta manager is looked up under its uncapitalized short class name, such as
			// "record" or "mappingRule"; a failed lookup is swallowed, so that entry is just left
			// out.
			Arrays.stream(new Class<?>[] { Record.class, MappingRule.class, Interface.class, Service.class })
					.forEach((Class<?> clazz) -> {
						try {
							MetaManager<?, ?> metaManager = (MetaManager<?, ?>) Context.getApplicationContext()
									.getBean(StringUtils.uncapitalize(ClassUtils.getShortName(clazz)));
							hitRatioBuffer.append(", " + StringUtils.uncapitalize(ClassUtils.getShortName(clazz)) + "("
									+ metaManager.getHitRatio() + ")");
						} catch (Throwable t) {
						}
					});
			// Drops the leading ", ". For example, ", record(0.9), service(0.5)" becomes
			// "record(0.9), service(0.5)".
			String hitRatio = (2 < hitRatioBuffer.length()) ? hitRatioBuffer.substring(2) : "";
			MessageLog.fatal(logger, "IGCM0034", "[IGCM0034] Dump the {0}(Hit Ratio={2})\n{1}", getInstanceId(), dump,
					hitRatio);
		}
		return dump;
	}

	public final boolean isActivated(String moduleId) {
		return modules.contains(moduleId);
	}

	public final void verifyExpired() throws IGateException {
		// expiration starts at 0, so every check fails until initialize has set a later time.
		if (System.currentTimeMillis() > this.expiration) {
			IGateException ex = new IGateException("EGCM0021", "[EGCM0021] License expired");
			if (logger.isErrorEnabled())
				logger.error(ex.getMessage(), ex);
			throw ex;
		}
	}

	@PostConstruct
	public void initialize() throws Throwable {
		// Runs first because the licence steps below need the instance address and type.
		load();
		try {
			Element elementIGate;

			// 시리얼번호 파싱
			try (FileInputStream fis = new FileInputStream(
					System.getProperty("igate.home") + File.separator + "lib" + File.separator + "iGateLic.xml")) {
				elementIGate = SAXReader.createDefault().read(fis).getRootElement().element("iGate5");
			}

			// 라이센스 파일을 시리얼 번호로 복호화
			Crypto.init(elementIGate.element("Serial").getText());
			// The Serial text is the key for Crypto; the License element is MIME Base64, and the
			// decrypted bytes are parsed as a second XML document.
			Element elementLicense = SAXReader.createDefault()
					.read(new ByteArrayInputStream(
							Crypto.decrypto(Base64.getMimeDecoder().decode(elementIGate.element("License").getText()))))
					.getRootElement();
			// Default host id that is kept when the address has no hardware address or the lookup
			// throws.
			String hostId = "000000000000";

			// 런타임 시에 사용하고 있는 core 갯수를 가져옴.
			int runtimeCore = cloudActiveCore = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
			String core = "";

			if (!isLocalDebug()) {
				// 라이센스 파일에서 각각의 Host ID(MAC 주소)를 가져와서, 현재 장비의 Host ID 와 비교하여 일치하면 해당 값을 사용
				// getInstanceAddress는 프로세스를 띄운 현재 장비 아이피를 의미
				try {
					byte[] hwAddr = NetworkInterface.getByInetAddress(InetAddress.getByName(instance.getInstanceAddress()))
							.getHardwareAddress();
					if (null != hwAddr) {
						StringBuffer sb = new StringBuffer();
						for (byte b : hwAddr) {
							// Shifts a negative byte into 0..255 and writes two hex digits. For
							// example, byte -1 becomes 255 and gives "ff", and byte 10 gives "0a";
							// six bytes give twelve lowercase characters.
							int i = 0 > b ? 256 + b : (int) b;
							sb.append(Integer.toString(i >> 4, 16));
							sb.append(Integer.toString(i & 0xF, 16));
						}
						hostId = sb.toString();
					}
				} catch (Throwable t) {
					if (logger.isFatalEnabled())
						logger.fatal(t.getMessage(), t);
				}

				for (Element host : elementLicense.elements("Host")) {
					if (Objects.equals(hostId, host.attributeValue("id"))) {
						// 라이센스 사용수가 런타임때 사용하고 있는 서버 core 수와 비교한다.
						// 현재 런타임때 사용하고 있는 코어 수가 라이센스에 설정된 코어수 이하일때만 정상처리
						int licenseCore = Integer.parseInt(host.attributeValue("core"));
						// With a licence of 8 cores on a 4-core machine, the licence expiration is
						// used and core is "4". With 16 runtime cores, the expiration becomes now
						// and core is "8/16".
						if (licenseCore >= runtimeCore) {
							expiration = Long.parseLong(host.attributeValue("expiration"));
							// 현재 사용하고 있는 코어 수를 설정을 해주고,
							core = Integer.toString(runtimeCore);
						} else {
							expiration = System.currentTimeMillis();
							// 실제 라이선스에 등록된 코어수를 현재 사용중인 코어 수와 표시만 보기 좋게한다.
							core = Integer.toString(licenseCore) + "/" + Integer.toString(runtimeCore);
						}
					}
					// The "cloudHost" entry is recorded whether or not a host entry matched; it
					// takes effect only in the fallback below.
					if (Objects.equals("cloudHost", host.attributeValue("id"))) {
						cloudLicensedCore = Integer.parseInt(host.attributeValue("core"));
						cloudExpiration = Long.parseLong(host.attributeValue("expiration"));
					}
				}
			}

			// Reached when no host entry matched, and also in local debug, where the loop is
			// skipped.
			if (0 == expiration) {
				// Cloud mode: type 'L' uses the cloud expiration, and every other type gets now
				// plus 600000 ms (10 minutes). hostId "*" appears in the licence log line.
				if (0 != cloudLicensedCore) {
					// 라이선스파일과 실제 사용하고 있는 장비의 Host ID 가 일치하지 않으면서, 클라우드 라이선스 코어가 설정된 경우는, 클라우드 모드로 실행
					expiration = ('L' == instance.getInstanceType()) ? cloudExpiration
							: System.currentTimeMillis() + 10 * 60 * 1000L;
					cloudHost = true;
					hostId = "*";
					core = Integer.toString(runtimeCore);
				} else {
					// 라이선스파일과 실제 사용하고 있는 장비의 Host ID 가 일치하지 않으면, expire 를 current time 설정
					expiration = System.currentTimeMillis();
					core = "0/" + Integer.toString(runtimeCore);
				}
			}
			
			switch (instance.getInstanceType()) {
			case 'L':
			case 'T':
				if (logger.isFatalEnabled())
					MessageLog.fatal(logger, "IGCM0020",
							"[IGCM0020] License for the Host [{1}] of {0} : Core = {2}, Expiration Date = {3}",
							elementIGate.element("Customer").getText(), hostId, core,
							new SimpleDateFormat("yyyy/MM/dd").format(expiration));
				break;
			}

			// Modules are added after the expiration is set, so an expired licence still fills
			// isActivated.
			for (Element module : elementLicense.elements("Module")) {
				modules.add(module.attributeValue("id"));
			}
		} catch (Throwable th) {
			if (logger.isFatalEnabled())
				logger.fatal(th.getMessage(), th);
			throw th;
		}

		// Set only when everything above completes; if anything throws, getInstance keeps
		// returning the previous value, null at first start.
		IGateInstance.SINGLETON = this;
	}

	public void load() {
		// The instance id comes from the system property igate.name.
		instance = dao.load(System.getProperty("igate.name"));

		// A property is flagged as cipher when its Property definition in group
		// "Property.Instance" has cipherYn 'Y'; properties without a definition keep their current
		// flag.
		for (InstanceProperty instanceProperty : instance.getInstanceProperty().values()) {
			com.quaredex.imanager.repository.meta.Property property = dao.getHibernateTemplate()
					.get(com.quaredex.imanager.repository.meta.Property.class, new PropertyPK("Property.Instance",
							instanceProperty.getPk().getPropertyKey()));
			if (null != property && 'Y' == property.getCipherYn())
				instanceProperty.setCipher(true);
		}

		// Applies the instance's log level, trimmed, to the root logger on every load, so refresh
		// also updates logging.
		LogManager.setLevel("", instance.getLogLevel().trim());

	}

	protected ValueObject toValueObject(ValueObject valueObject) {
		valueObject.put("instance", JsonMarshaller.dumpObject(instance));
		valueObject.put("logLevel", LogManager.getLevelAsString(""));
		return valueObject;
	}
}
