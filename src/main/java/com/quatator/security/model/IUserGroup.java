/*
 * Marks a group as a user group; declares no methods beyond IGroup.
 */
package com.quatator.security.model;

public interface IUserGroup extends IGroup {
}
