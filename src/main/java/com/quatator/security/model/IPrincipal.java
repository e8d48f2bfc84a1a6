/*
 * Joins the java.security Principal contract with this model's identity, ordering and
 * serialization.
 */
package com.quatator.security.model;

import java.io.Serializable;
import java.security.Principal;

public interface IPrincipal extends IStandardIdentity, Serializable, Comparable<IPrincipal>, Principal {
}
