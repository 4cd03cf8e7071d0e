/*
 * Keeps a standard code's locales in step between a keyed map and a plain list as entities pass
 * through MetaRepository. formalize copies the map into the list before the superclass runs.
 * unformalize runs the superclass first. Only when binding had no errors does it rebuild the map
 * from the list, stamping each locale's key with its parent's adapter id and standard code.
 */
package com.quaredex.igate.imanager.standardcode;

import com.quaredex.igate.repository.meta.StandardCode;
import com.quaredex.igate.repository.meta.StandardCodeLocale;
import com.quaredex.igate.repository.meta.StandardCodePK;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;

@Repository
public class StandardCodeRepository extends MetaRepository<StandardCodePK, StandardCode> {
	public StandardCodeRepository() {
		super(StandardCode.class);
	}

	@Override
	public void formalize(StandardCode entity) throws Exception {
		// The list is rebuilt from the map's values first so the superclass sees current locales;
		// a map of two locales yields a two-element list.
		entity.setStandardCodeLocales(new ArrayList<StandardCodeLocale>(entity.getStandardCodeLocaleMap().values()));
		super.formalize(entity);
	}

	@Override
	public void unformalize(StandardCode entity, BindingResult bindingResult) throws Exception {
		super.unformalize(entity, bindingResult);

		// A null BindingResult or any binding error skips the rebuild and leaves the existing map
		// as it is.
		if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
			// A fresh map drops stale entries; if the list is empty, the map stays empty.
			entity.setStandardCodeLocaleMap(new HashMap<>());
			if (!CollectionUtils.isEmpty(entity.getStandardCodeLocales())) {
				for (StandardCodeLocale standardCodeLocale : entity.getStandardCodeLocales()) {
					standardCodeLocale.getPk().setAdapterId(entity.getPk().getAdapterId());
					standardCodeLocale.getPk().setStandardCode(entity.getPk().getStandardCode());
					// The filled-in key object is the map key, so locales whose keys become equal
					// collapse into one entry, the last one winning.
					entity.getStandardCodeLocaleMap().put(standardCodeLocale.getPk(), standardCodeLocale);
				}
			}
		}
	}
}
