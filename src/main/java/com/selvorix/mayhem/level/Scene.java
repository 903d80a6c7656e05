package com.selvorix.mayhem.level;

import com.selvorix.mayhem.engine.KeyTable;
import com.selvorix.mayhem.engine.ScoreCodec;
import com.selvorix.mayhem.engine.SpriteBatch;
import com.selvorix.mayhem.view.Asset;
import com.selvorix.mayhem.view.Dispatcher;
import com.selvorix.mayhem.view.SwapTask;
import com.selvorix.mayhem.view.SyncRunnable;
import com.selvorix.mayhem.view.Task;
import com.selvorix.mayhem.view.ThreadBase;

public final class Scene extends ThreadBase {
	
    public static Scene instance;
    public MenuState assets;
    public static int STATE_NONE = 0;
    public static int STATE_RUNNING = 1;
    public static int STATE_SUSPENDED = 2;

    @Override
    protected final void onStop() {
        instance = null;
    }

    @Override
    protected final void onStart() {
    	this.assets.gameData.onDown(48);
    }

    public Scene() {
        instance = this;
        this.assets = new MenuState();
        this.assets.restartGame();
    }

    public static Asset loadSprite(String name) {
        Asset asset = Asset.load(name);
        if (asset != null) {
            SpriteBatch.spriteRenderer.register(asset.texture);
        }
        return asset;
    }

	public static void releaseAll() {
        instance = null;
        instance = null;
    }

    public static void runOnThread(Task task) {
    	int ri = RandomTable.nextValue() % KeyTable.altEncodedTable.length;
    	
        // The scene is dropped when the check value does not match
        if ((instance != null && !instance.assets.gameData.released ? ScoreCodec.decodeValue(KeyTable.altEncodedTable[ri]) : -1)
                != ScoreCodec.decodeValue(KeyTable.altEncodedTable[ri])) {
            instance = null;
        }
        if (instance != null) {
            Dispatcher dispatcher = Dispatcher.forScene(instance);
            Task previous = dispatcher.task;
            dispatcher.task = task;
            ThreadBase host = dispatcher.thread;
            Runnable runnable = new SwapTask(dispatcher, previous, task);
            if (Thread.currentThread() == host.workerThread) {
                runnable.run();
            } else {
                // Post to the worker thread and block until it has run
                SyncRunnable wrapper = new SyncRunnable(host, runnable);
                synchronized (host.lock) {
                    host.handler.post(wrapper);
                    try {
                        host.lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static int currentState() {
        if (instance != null) {
            if (Dispatcher.forScene(instance).task == instance.assets) {
                return STATE_RUNNING;
            }
            if (Dispatcher.forScene(instance).task == instance.assets.gameData) {
                return STATE_SUSPENDED;
            }
        }
        return STATE_NONE;
    }
}
