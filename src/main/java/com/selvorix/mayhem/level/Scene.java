/*
 * Holds the game's menu state and controls which task the dispatcher for this scene runs. The
 * constructor registers the one static instance and restarts the game through a new MenuState;
 * runOnThread swaps in a new task, directly on the host thread or by posting the swap and waiting
 * from any other; currentState reports which of two known tasks is active.
 */
package com.selvorix.mayhem.level;

import com.selvorix.mayhem.engine.KeyTable;
import com.selvorix.mayhem.engine.ScoreCodec;
import com.selvorix.mayhem.engine.SpriteBatch;
import com.selvorix.mayhem.render.Asset;
import com.selvorix.mayhem.render.Dispatcher;
import com.selvorix.mayhem.render.SwapTask;
import com.selvorix.mayhem.render.PostTask;
import com.selvorix.mayhem.render.Task;
import com.selvorix.mayhem.render.ThreadBase;

public final class Scene extends ThreadBase {
	
    /**
     * The current scene; release, releaseAll and a failed check in runOnThread clear it, after
     * which runOnThread does nothing and currentState gives STATE_NONE.
     */
    public static Scene instance;
    public MenuState assets;
    public static int STATE_NONE = 0;
    public static int STATE_RUNNING = 1;
    public static int STATE_SUSPENDED = 2;

    @Override
    public final void release() {
        instance = null;
    }

    @Override
    public final void prepare() {
    	this.assets.gameData.onKeyDown(48);
    }

    public Scene() {
        instance = this;
        this.assets = new MenuState();
        this.assets.restartGame();
    }

    public static Asset loadSprite(String name) {
        Asset asset = Asset.find(name);
        if (asset != null) {
            // Each asset found has its frameOffset added to the shared sprite renderer; a missing
            // asset returns null without registering anything.
            SpriteBatch.spriteRenderer.add(asset.frameOffset);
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
        if ((instance != null && !instance.assets.gameData.debugMode ? ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[ri]) : -1)
                != ScoreCodec.deobfuscateValue(KeyTable.altEncodedTable[ri])) {
            instance = null;
        }
        if (instance != null) {
            Dispatcher dispatcher = Dispatcher.forOwner(instance);
            Task previous = dispatcher.node;
            dispatcher.node = task;
            ThreadBase host = dispatcher.owner;
            Runnable runnable = new SwapTask(dispatcher, previous, task);
            // On the host thread the swap runs directly, since waiting there would block the
            // thread that has to run it.
            if (Thread.currentThread() == host.thread) {
                runnable.run();
            } else {
                // Post to the worker thread and block until it has run
                PostTask wrapper = new PostTask(host, runnable);
                synchronized (host.lock) {
                    host.handler.post(wrapper);
                    try {
                        // An interrupt ends the wait early and is only printed, so the swap may
                        // not have run when this method returns.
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
            // Running means the dispatcher's node is the MenuState itself, suspended means it is
            // the game data, and any other node gives STATE_NONE.
            if (Dispatcher.forOwner(instance).node == instance.assets) {
                return STATE_RUNNING;
            }
            if (Dispatcher.forOwner(instance).node == instance.assets.gameData) {
                return STATE_SUSPENDED;
            }
        }
        return STATE_NONE;
    }
}
