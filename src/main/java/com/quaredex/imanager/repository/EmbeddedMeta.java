package com.quaredex.imanager.repository;

/**
 * An entity that can be embedded in (owned by) another entity.
 */
public interface EmbeddedMeta {

	/**
	 * Tells whether the entity is embedded in another.
	 */
	boolean isEmbedded();
}
