/*
 * Marks a group as a role group; declares no methods beyond IGroup.
 */
package com.quatator.security.model;

public interface IRoleGroup extends IGroup {
}
