/*
 * An empty class with no members or behavior.
 */
package com.valdaria.baseball;

public class DataBindingTriggerClass {}
