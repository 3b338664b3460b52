package com.garletia.cloudhub.client.annotation;

/*
 * the element that is referencing an annotated element.
 */
public enum Component {
    /**
     * Each constant names one consumer; an element may list several in UsedBy.
     */
    STUDIO,
    DEPLOY_MAVEN_PLUGIN;
}
