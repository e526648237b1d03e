/*
 * Annotation type with no elements, kept with default class-file retention.
 */
package com.opera.bream;

@interface Expose {
}
