/*
 * Service layer for online header mapping policies that builds on CachedMetaService with the name
 * "onlineHeaderMappingPolicy" and forwards the reverse mapping lookup to the repository.
 */
package com.quaredex.igate.imanager.onlineheadermappingpolicy;

import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.repository.meta.OnlineHeaderMappingPolicy;
import com.quaredex.igate.repository.meta.OnlineHeaderMappingPolicyPK;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OnlineHeaderMappingPolicyService extends CachedMetaService<OnlineHeaderMappingPolicyPK, OnlineHeaderMappingPolicy> {
    public OnlineHeaderMappingPolicyService() {
        super("onlineHeaderMappingPolicy", 3);
    }

    /**
     * {@linkplain OnlineHeaderMappingPolicyRepository}를 설정한다.
     */
    @Autowired
    public void setInterfacePolicyRepository(OnlineHeaderMappingPolicyRepository onlineHeaderMappingPolicyRepository) {
        this.setRepository(onlineHeaderMappingPolicyRepository);
    }

    /**
     * 매핑 객체를 참조하는 온라인 헤더맵핑정책을 조회한다.
     */
    public List<OnlineHeaderMappingPolicy> referencingMapping(String mappingId) {
        // The cast relies on setInterfacePolicyRepository having installed an
        // OnlineHeaderMappingPolicyRepository; this lookup calls the repository directly instead
        // of going through the base class.
        return ((OnlineHeaderMappingPolicyRepository) repository).referencingMapping(mappingId);
    }
}
