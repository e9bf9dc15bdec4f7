// Stand-in for a listener interface of the Ticwear (Mobvoi) SDK's location package under its
// obfuscated name com.mobvoi.android.location.b, written from this project's callers. The callers
// implement none of its methods, so it declares none.
package com.mobvoi.android.location;

public interface b {
}
