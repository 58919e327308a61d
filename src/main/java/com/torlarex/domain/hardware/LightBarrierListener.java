/*
 * Callback interface that receives LightBarrierState snapshots of barriers E1 to E4.
 */
package com.torlarex.domain.hardware;

/** Domain-side light-barrier observer. */
public interface LightBarrierListener {
  void onLightBarriers(LightBarrierState state);
}
