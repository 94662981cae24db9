/*
 * Declares an empty interface whose only effect is a shared type.
 */
package com.selnelor.android.tvapi.common;

public interface Marker {
}
