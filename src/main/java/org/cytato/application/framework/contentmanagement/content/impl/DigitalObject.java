package org.cytato.application.framework.contentmanagement.content.impl;

/**
 * A discovered document; ResourceDiscoveryCacheManager caches lists of them per query.
 */
public class DigitalObject {

}
