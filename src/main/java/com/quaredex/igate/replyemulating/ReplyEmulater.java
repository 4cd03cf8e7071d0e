/*
 * Produces canned replies in place of real adapter calls when the JVM system property
 * igate.emulate.reply is true. At startup, initialize scans the configured packages for
 * ReplyEmulating implementations and keys each one by service id or adapter id. makeReply then
 * answers with a service-specific emulator first, then an adapter-level one, and otherwise uses
 * doMakeReply. doMakeReply tries local debug data and then a ReplyEmulate row read through the log
 * HibernateTemplate and Java-deserialized. If emulation is disabled, both maps stay null and
 * makeReply returns false for every call.
 */
package com.quaredex.igate.replyemulating;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.debug.DebugUtils;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.log.ReplyEmulate;
import com.quaredex.igate.repository.log.ReplyEmulatePK;
import com.quaredex.igate.repository.meta.Service;
import org.springframework.util.SerializationUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.util.ClassUtils;

public class ReplyEmulater {

    public static final String BEAN = "replyEmulater";

    protected final Log logger = LogFactory.getLog(this.getClass());

    @Autowired
    @Qualifier("logTemplate")
    protected HibernateTemplate hibernateTemplate;

    /**
     * Dotted package names; null leaves both maps empty even when emulation is enabled.
     */
    private String[] packagesToScan;

    /**
     * Keyed by getServiceId(); when two scanned classes report the same id, the one scanned later
     * replaces the earlier. Null means emulation is off.
     */
    protected Map<String, ReplyEmulating> serviceReplyEmulatings;

    protected Map<String, ReplyEmulating> adapterReplyEmulatings;

    public void setPackagesToScan(String[] packagesToScan) {
        this.packagesToScan = packagesToScan;
    }

    @PostConstruct
    public void initialize() throws IOException {

        // Returning here before the maps are built is what makeReply later reads as "disabled".
        if (!isEnabled()) {
            return;
        }

        this.serviceReplyEmulatings = new HashMap<String, ReplyEmulating>();
        this.adapterReplyEmulatings = new HashMap<String, ReplyEmulating>();

        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        MetadataReaderFactory factory = new CachingMetadataReaderFactory(resolver);
        AssignableTypeFilter filter = new AssignableTypeFilter(ReplyEmulating.class);

        if (null != this.packagesToScan) {

            for (String packageToScan : this.packagesToScan) {

                for (Resource resource : resolver
                    .getResources(ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX + ClassUtils.convertClassNameToResourcePath(packageToScan)
                        + "/**/*.class")) {

                    if (resource.isReadable()) {

                        MetadataReader reader = factory.getMetadataReader(resource);

                        // Matches every type assignable to ReplyEmulating, the scanned interfaces
                        // themselves included.
                        if (filter.match(reader, factory)) {

                            ReplyEmulating replyEmulating = null;

                            try {
                                // This needs an accessible no-arg constructor; interfaces,
                                // abstract classes and failing constructors end up in the catch,
                                // are logged and skipped.
                                replyEmulating = (ReplyEmulating) resolver.getClassLoader().loadClass(reader.getClassMetadata().getClassName())
                                    .newInstance();
                            }
                            catch (Throwable t) {

                                if (this.logger.isWarnEnabled()) {
                                    this.logger.warn(t.getMessage(), t);
                                }
                                continue;
                            }

                            // A class implementing both sub-interfaces is registered only by
                            // service id; one implementing only ReplyEmulating is instantiated but
                            // registered nowhere.
                            if (replyEmulating instanceof ServiceReplyEmulating) {
                                this.serviceReplyEmulatings.put(((ServiceReplyEmulating) replyEmulating).getServiceId(), replyEmulating);
                            }
                            else if (replyEmulating instanceof AdapterReplyEmulating) {
                                this.adapterReplyEmulatings.put(((AdapterReplyEmulating) replyEmulating).getAdapterId(), replyEmulating);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Boolean.getBoolean is true only when the system property equals "true" ignoring case, e.g.
     * -Digate.emulate.reply=true.
     */
    protected boolean isEnabled() {
        return Boolean.getBoolean("igate.emulate.reply");
    }

    /**
     * Returns true when a reply was placed in adapterParameter, so the caller can skip the real
     * call; false means no emulation applied.
     */
    public boolean makeReply(AdapterParameter adapterParameter, Service service, Record request) throws IGateException {

        // A null map means initialize returned early, so the service property is not even
        // consulted.
        if (null != this.serviceReplyEmulatings && isNeedEmulating(adapterParameter, service, request)) {

            ReplyEmulating replyEmulating = this.serviceReplyEmulatings.get(service.getServiceId());

            if (null == replyEmulating) {
                replyEmulating = this.adapterReplyEmulatings.get(service.getAdapterId());
            }

            // Custom emulators receive this bean so they can reuse getReplyEmulate and
            // getReplyEmulateData.
            boolean replied = (null != replyEmulating) ? replyEmulating.makeReply(this, adapterParameter, service, request)
                : doMakeReply(adapterParameter, service, request);

            if (replied) {
                // Simulated latency in milliseconds, e.g. 500 delays the reply by half a second;
                // zero or negative adds no delay. An interrupt ends the wait early but the reply
                // still counts.
                long elapse = service.getProperty("emulate.reply.elapse", 0L);
                if (0l < elapse) {
                    try {
                        Thread.sleep(elapse);
                    }
                    catch (InterruptedException ignored) {
                        // ignored.
                    }
                }
            }

            return replied;
        }

        return false;
    }

    /**
     * HibernateTemplate.get yields null when no row has this key, which doMakeReply treats as "no
     * reply".
     */
    public ReplyEmulate getReplyEmulate(ReplyEmulatePK replyEmulatePK) throws IGateException {
        return (ReplyEmulate) this.hibernateTemplate.get(ReplyEmulate.class, replyEmulatePK);
    }

    /**
     * Reply data is stored as Java-serialized bytes; the deserialized object is what ends up as
     * response data.
     */
    public Object getReplyEmulateData(ReplyEmulate replyEmulate) {
        return SerializationUtils.deserialize(replyEmulate.getReplyData());
    }

    protected boolean isNeedEmulating(AdapterParameter adapterParameter, Service service, Record request) {
        // Local debug mode forces emulation for every service regardless of the per-service flag.
        return service.getProperty("emulate.reply.enable", false) || IGateInstance.isLocalDebug();
    }

    protected boolean doMakeReply(AdapterParameter adapterParameter, Service service, Record request) throws IGateException {

        // Debug data has priority; a null result or an IOException falls through to the database
        // lookup instead of failing.
        if (IGateInstance.isLocalDebug()) {
            try {
                byte[] ret = DebugUtils.getReplyData(service.getServiceId());
                if (null != ret) {
                    adapterParameter.setResponseData(ret);
                    return true;
                }
            }
            catch (IOException e) {
                if (this.logger.isWarnEnabled()) {
                    this.logger.warn(e.getMessage(), e);
                }
            }
        }

        // The key pairs the service id with a reply variant, so a service "S1" without
        // emulate.reply.id looks up (S1, Normal).
        ReplyEmulate replyEmulate = getReplyEmulate(new ReplyEmulatePK(service.getServiceId(),
            service.getProperty("emulate.reply.id", "Normal")));

        if (null != replyEmulate) {
            adapterParameter.setResponseData(getReplyEmulateData(replyEmulate));
            return true;
        }

        return false;
    }
}
