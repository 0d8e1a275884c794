/*
 * Receives Debezium notifications and turns snapshot notifications into state that other threads
 * read. When the channel is constructed, it publishes itself as the static instance and releases
 * initLatch, so getInstance blocks until that has happened. send routes initial and incremental
 * snapshot events to the handlers, which open snapshotActive and flip snapshotRunning.
 */
package com.alnetro.extractor.debezium;

import io.debezium.config.CommonConnectorConfig;
import io.debezium.pipeline.notification.Notification;
import io.debezium.pipeline.notification.channels.NotificationChannel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class DebeziumEventListener implements NotificationChannel {
    private static volatile DebeziumEventListener instance;
    private static final CountDownLatch initLatch = new CountDownLatch(1);

    /**
     * Opened once, on the first IN_PROGRESS notification; later countDown calls have no effect.
     */
    public final CountDownLatch snapshotActive = new CountDownLatch(1);

    /**
     * Starts true, so a snapshot reads as running until a completed, aborted or skipped
     * notification arrives.
     */
    public final AtomicBoolean snapshotRunning = new AtomicBoolean(true);

    public DebeziumEventListener() {
        this.instance = this;
        this.initLatch.countDown();
    }

    /**
     * Waits without a timeout; if several instances are built, the most recently constructed one
     * is returned.
     */
    public static DebeziumEventListener getInstance() throws InterruptedException {
        initLatch.await();
        return instance;
    }

    public void onSnapshottingDataStarted() {
        snapshotActive.countDown();
        snapshotRunning.set(true);
    }

    public void onSnapshottingCompleted() {
        snapshotRunning.set(false);
    }

    public void onSnapshottingSkipped() {
        snapshotRunning.set(false);
    }

    @Override
    public void init(CommonConnectorConfig config) {

    }

    @Override
    public String name() {
        return "s2listener";
    }

    @Override
    public void send(Notification notification) {
        switch (notification.getAggregateType()) {
            case "Initial Snapshot":
            case "Incremental Snapshot":
                switch (notification.getType()) {
                    case "SKIPPED": onSnapshottingSkipped(); return;
                    case "IN_PROGRESS": onSnapshottingDataStarted(); return;
                    case "COMPLETED": onSnapshottingCompleted(); return;
                    // An aborted snapshot is handled like a completed one, so snapshotRunning goes
                    // false.
                    case "ABORTED": onSnapshottingCompleted(); return;
                    default: return;
                }
        }
    }

    @Override
    public void close() {

    }
}
