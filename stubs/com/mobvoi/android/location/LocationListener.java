// Stand-in for the Ticwear (Mobvoi) SDK's LocationListener (com.mobvoi.android.location), written
// from this project's callers. The callers implement none of its methods, so it declares none.
package com.mobvoi.android.location;

public interface LocationListener {
}
