/*
 * Signals that no rule candidate could make a requested target.
 */
package com.zalsanex.rules;

public class MissingRequirementException extends Exception {
}
