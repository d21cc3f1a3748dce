// Stand-in for Fabric's Kit base class (Fabric is not served by any registry): a kit that Fabric.with is given.
package io.fabric.sdk.android;

public abstract class Kit {
}
