/*
 * Exposes web endpoints for online header mapping policies keyed by OnlineHeaderMappingPolicyPK,
 * relying on MetaController for the common editor handling and adding one lookup that lists the
 * policies pointing at a given mapping id. The injected service is handed to the base class, and
 * the lookup casts that stored service back to OnlineHeaderMappingPolicyService, so the setter and
 * the lookup must stay paired.
 */
package com.quaredex.igate.imanager.onlineheadermappingpolicy;

import com.quaredex.igate.repository.meta.OnlineHeaderMappingPolicy;
import com.quaredex.igate.repository.meta.OnlineHeaderMappingPolicyPK;
import com.quaredex.imanager.controller.MetaController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(OnlineHeaderMappingPolicyController.URI)
public class OnlineHeaderMappingPolicyController extends MetaController<OnlineHeaderMappingPolicyPK, OnlineHeaderMappingPolicy> {
    public final static String URI = "/igate/onlineHeaderMappingPolicy";

    /**
     * Default constructor
     */
    public OnlineHeaderMappingPolicyController() {
        super("OnlineHeaderMappingPolicyEditor");
    }

    /**
     * {@linkplain OnlineHeaderMappingPolicyService}를 설정한다.
     */
    @Autowired
    public void setOnlineHeaderMappingPolicyService(OnlineHeaderMappingPolicyService onlineHeaderMappingPolicyService) {
        this.setService(onlineHeaderMappingPolicyService);
    }

    /**
     * 매핑 객체를 참조하는 온라인 헤더맵핑정책을 조회한다.
     */
    @RequestMapping(value = "/referencingMapping", method = RequestMethod.GET)
    public void referencingMapping(@RequestParam String mappingId, Model model) {
        // The cast works only because setOnlineHeaderMappingPolicyService stored this type; the
        // resulting list reaches the view under the name "object".
        model.addAttribute("object", ((OnlineHeaderMappingPolicyService) service).referencingMapping(mappingId));
    }
}
