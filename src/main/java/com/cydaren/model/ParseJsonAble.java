/*
 * Empty marker interface that declares no methods or constants.
 */
package com.cydaren.model;

public interface ParseJsonAble {
}
