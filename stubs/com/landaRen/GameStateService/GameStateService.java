/*
 * Stand-in for the game's state service, which is another program: it keeps the receivers
 * registered with it and answers its API version, so that a run can send OnGameReady and
 * OnGameState to them.
 */
package com.landaRen.GameStateService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameStateService extends IGameStateService.Stub {
    public final List<IGameStateServiceReceiver> receivers = new CopyOnWriteArrayList<>();
    public final String apiVersion;

    public GameStateService(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    @Override
    public boolean RegisterReceiver(IGameStateServiceReceiver receiver) {
        return receivers.add(receiver);
    }

    @Override
    public void UnRegisterReceiver(IGameStateServiceReceiver receiver) {
        receivers.removeIf(r -> r.asBinder() == receiver.asBinder());
    }

    @Override
    public String GetApiVersion() {
        return apiVersion;
    }

    @Override
    public void SendRequestToGame(int requestType, String params) {
    }
}
