/*
 * BaseEntity subclass with no members of its own, so it carries only what BaseEntity defines.
 */
package com.main.apps.entity;

public class End extends BaseEntity {
}
