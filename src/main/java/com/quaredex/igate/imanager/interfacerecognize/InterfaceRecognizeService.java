/*
 * Service layer for interface recognition metadata, registered with the cached meta base under the
 * name "interfaceRecognize". It receives its repository by setter injection and forwards the
 * referencing-interface lookup to it.
 */
package com.quaredex.igate.imanager.interfacerecognize;

import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.repository.meta.InterfaceRecognize;
import com.quaredex.igate.repository.meta.RecognizePK;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InterfaceRecognizeService extends CachedMetaService<RecognizePK, InterfaceRecognize> {

    public InterfaceRecognizeService() {
        super("interfaceRecognize", 1);
    }

    @Autowired
    public void setInterfaceRecognizeRepository(InterfaceRecognizeRepository interfaceRecognizeRepository) {
        super.setRepository(interfaceRecognizeRepository);
    }

    public List<InterfaceRecognize> referencingInterface(String interfaceId) {
        // The cast holds only while the injected repository is an InterfaceRecognizeRepository,
        // and this read goes straight to the repository rather than through the base class's own
        // methods.
        return ((InterfaceRecognizeRepository) repository).referencingInterface(interfaceId);
    }


}
