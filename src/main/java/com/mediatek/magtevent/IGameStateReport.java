/*
 * Callbacks a game connection uses to report its package, readiness and state.
 */
package com.mediatek.magtevent;

public interface IGameStateReport {
    void OnGameReady();

    void OnGameState(String str);

    void OnInitPackage(String str);
}
