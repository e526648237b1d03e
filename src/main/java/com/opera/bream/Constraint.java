/*
 * Declares an interface with no members, so there is nothing to implement.
 */
package com.opera.bream;

interface Constraint {
}
