/*
 * Empty final class with no fields or methods.
 */
package com.obmemex.obmemex;

public final class Placeholder {
}
