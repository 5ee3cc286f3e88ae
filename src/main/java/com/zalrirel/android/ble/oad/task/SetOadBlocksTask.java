/*
 * Uploads firmware image blocks to the device in batches of up to 16. Within a batch it writes one
 * block at a time through WriteOadBlockTask and checks that each write response echoes the packet
 * with the expected index. It also collects 2-byte CustomFfc2Characteristic notifications that
 * name the block the device wants next. A batch ends when the write and notification counts line
 * up, or when message 100 fires after 2 seconds. The next batch starts from the highest index the
 * device asked for, so unconfirmed blocks are resent. setBlocks must be called before start.
 */
package com.zalrirel.android.ble.oad.task;

import android.os.Message;

import java.util.UUID;

import com.zalrirel.android.ble.characteristic.CharacteristicData;
import com.zalrirel.android.ble.gatt.custom.CustomFfc2Characteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.AppLog;
import com.zalrirel.android.util.ValueStore;

class SetOadBlocksTask extends BleTask implements OadTask.OadTaskListener {

    /**
     * Image bytes with 16 per block: block i starts at offset i*16, so the array must hold at
     * least blockCount*16 bytes.
     */
    private byte[] blockData;
    private int blockCount;
    private Batch currentBatch;
    private WriteOadBlockTask currentWriter;
    /**
     * Highest block index treated as delivered. The starting value of -1 makes the first batch
     * begin at block 0.
     */
    private int currentIndex = -1;
    /**
     * Numbers each new batch for logging only.
     */
    private int batchNumber;

    @Override
    protected String getTaskName() {
        return "SetOadBlocksTask";
    }

    @Override
    public void onDone() {
        // getData is the packet this writer sent, and the command's value is what the write
        // response returned; the batch compares the two.
        byte[] blockData = currentWriter.getData();
        byte[] writeResponseData = currentWriter.getCommand().getValue();

        currentBatch.receiveWriteResponse(blockData, writeResponseData);
        int nextIndex = currentBatch.getNextIndex();
        // Writing continues while there is no error and blocks remain. After the last block or an
        // error, the task waits up to 2000 ms for notifications before message 100 forces
        // finishCurrentBatch.
        if (!currentBatch.isError() && nextIndex >= 0) {
            writeCurrentBlock();
        } else {
            // 100: timeout while waiting for the notifications of one batch
            host.getHandler().sendEmptyMessageDelayed(100, 2 * 1000);
        }
    }

    private void writeCurrentBlock() {
        int nextIndex = currentBatch.getNextIndex();
        if (nextIndex < 0) {
            return;
        }
        byte[] bytes = buildBlockPacket((short) nextIndex);
        AppLog.logDebug(getTaskName(), "begin to write " + currentBatch.getIndexOffset() + " block(#" + currentBatch.formatNextIndex() + "):" + AndroidUtils.bytesToHex(bytes));
        currentWriter = new WriteOadBlockTask(bytes);
        // This task is the writer's listener, so the writer's onDone and onProgress come back
        // here; null means the writer has no follow-up task.
        currentWriter.init(host, this, null);
        currentWriter.start();
    }

    // packet: 2-byte little-endian block index followed by 16 bytes of block data
    private byte[] buildBlockPacket(short index) {
        // Example: index 0x0102 (258) gives header bytes 02 01, followed by blockData bytes 0x1020
        // to 0x102F.
        byte[] command = new byte[18];
        command[0] = AndroidUtils.lowByte(index);
        command[1] = AndroidUtils.highByte(index);
        System.arraycopy(blockData, index * 16, command, 2, 16);
        return command;
    }

    private void startBatch(Batch batch) {
        AppLog.logDebug(getTaskName(), "startBatch(" + batch.describe() + ")");
        currentBatch = batch;
        writeCurrentBlock();
    }

    @Override
    public void onProgress(int progress) {
        // Progress from the writer clears any pending batch timeout before it is forwarded.
        host.getHandler().removeMessages(100);
        listener.onProgress(progress);
    }

    private void finishCurrentBatch() {
        AppLog.logDebug(getTaskName(), "finishCurrentBatch(" + currentBatch.describeState() + ")");
        host.getHandler().removeMessages(100);
        // Special handling applies only to the batch that holds the final block; a fully counted
        // batch changes nothing here.
        if (currentBatch.endIndex == getLastBlockIndex()) {
            AppLog.logDebug(getTaskName(), "the batch reaches the end of blocks data, we need to check some special cases");
            if (currentBatch.isBatchComplete()) {
                if (!currentBatch.isError()) {
                    AppLog.logDebug(getTaskName(), "perfect end, everything is right, no error");
                }
            } else {
                // Every block was written and echoed, but one notification is missing. If the
                // batch had one block, or the device's last request was endIndex, setting the
                // wanted index to blockCount counts the final block as delivered. Example: with 40
                // blocks, batch 32-39 has 8 writes and 7 notifications, the last request is 39,
                // and the wanted index becomes 40.
                if (!currentBatch.isError() && currentBatch.isComplete() && currentBatch.notificationCount == currentBatch.getBlockCount() - 1) {
                    AppLog.logDebug(getTaskName(), "everything is right except missing the last notification");
                    String logMsg;
                    if (currentBatch.getBlockCount() == 1) {
                        logMsg = "the batch only has one block, so no notification received since device reboots immediately after update";
                        AppLog.logDebug(getTaskName(), logMsg);
                        currentBatch.setDeviceWants(getLastBlockIndex() + 1);
                    } else if (currentBatch.deviceWantsIndex == currentBatch.endIndex) {
                        logMsg = "there is no last notification, so no notification received since device reboots immediately after update";
                        AppLog.logDebug(getTaskName(), logMsg);
                        currentBatch.setDeviceWants(getLastBlockIndex() + 1);
                    }
                }
            }
        }
        // Resumes from the device's highest request, or from the batch start when no valid request
        // arrived, which repeats the whole batch. Example: batch 16-31 with a last request of 20
        // sets currentIndex to 19, so the next batch is 20-35.
        int first = currentBatch.deviceWantsIndex == -1 ? currentBatch.startIndex : currentBatch.deviceWantsIndex;
        currentIndex = first - 1;
        AppLog.logDebug(getTaskName(), "currentIndex=" + currentIndex);
        // This holds only when the device asked for blockCount, one past the last block.
        if (currentIndex == getLastBlockIndex()) {
            AppLog.logWarn(getTaskName(), "good job, task done");
            listener.onDone();
        } else {
            start();
        }
    }

    private int getLastBlockIndex() {
        return blockCount - 1;
    }

    @Override
    public void cancel() {
        // Drops the pending timeout so that it is not handled after cancelling.
        host.getHandler().removeMessages(100);
        if (currentWriter != null) {
            currentWriter.cancel();
            currentWriter = null;
        }
    }

    /**
     * Must be called before start. The array is held by reference.
     */
    public void setBlocks(byte[] data, int blockCount) {
        this.blockData = data;
        this.blockCount = blockCount;
    }

    @Override
    public boolean processMessage(Message msg) {
        // The active writer sees each message first, and only messages it does not consume reach
        // the cases below.
        if (currentWriter != null && currentWriter.processMessage(msg)) {
            return true;
        }

        switch (msg.what) {
            case 100: {
                AppLog.logDebug(getTaskName(), "receive MSG_RECEIVE_NOTIFICATION_OF_ONE_BATCH_TIMEOUT");
                finishCurrentBatch();
                return true;
            }
            case 1012: {
                ValueStore data = (ValueStore) msg.obj;
                // The notification's CharacteristicData comes from the ValueStore under this key.
                // Messages for other characteristics return false.
                CharacteristicData characteristicData = (CharacteristicData) data.get("attachment.gatt.characteristic.data");
                UUID uuid = characteristicData.characteristicUuid;
                if (CustomFfc2Characteristic.uuid.equals(uuid)) {
                    byte[] receivedData = characteristicData.value;
                    currentBatch.receiveNotification(receivedData);
                    if (currentBatch.isBatchComplete()) {
                        finishCurrentBatch();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void start() {
        // Example: blockCount 40 gives batches 0-15, 16-31 and 32-39. With blockCount 0 the last
        // index is -1, so start reports done at once.
        if (currentIndex < getLastBlockIndex()) {
            int startIndex = currentIndex + 1;
            int batchSize = 16;
            int endIndex = clampBlockEnd(startIndex, batchSize, getLastBlockIndex());
            Batch batch = new Batch(batchNumber++, startIndex, endIndex);
            startBatch(batch);
        } else {
            listener.onDone();
        }
    }

    /**
     * Keeps a batch from running past the last block.
     */
    private int clampBlockEnd(int startIndex, int batchSize, int lastBlockIndex) {
        int endIndex = startIndex + batchSize - 1;
        if (endIndex > lastBlockIndex) {
            return lastBlockIndex;
        }
        return endIndex;
    }

    /**
     * Per-batch bookkeeping: echoed writes, received notifications and the highest block the
     * device asked for. Once the error flag is set, no more writes happen, but the batch still
     * waits for notifications.
     */
    private class Batch {

        private final int batchNumber;
        private final int startIndex;
        private final int endIndex;
        private int nextIndex;
        /**
         * Stays -1 until a valid notification arrives.
         */
        private int deviceWantsIndex = -1;
        private int sentCount;
        private int notificationCount;
        private boolean hasError;

        Batch(int batchNumber, int startIndex, int endIndex) {
            this.batchNumber = batchNumber;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.nextIndex = this.startIndex;
        }

        private void setHasError(boolean hasError) {
            AppLog.logDebug(getTaskName(), "setHasError(" + hasError + ")");
            this.hasError = hasError;
        }

        String describe() {
            StringBuffer buf = new StringBuffer();
            buf.append("Batch(").append(batchNumber);
            buf.append(", ").append(startIndex).append("[0x").append(Integer.toHexString(startIndex)).append("]");
            buf.append(", ").append(endIndex).append("[0x").append(Integer.toHexString(endIndex)).append("]");
            buf.append(", ").append("blockNumber=").append(getBlockCount());
            buf.append(", ").append(")");
            return buf.toString();
        }

        void setDeviceWants(int indexDeviceWants) {
            this.deviceWantsIndex = indexDeviceWants;
            // Reports event 10005 with the fraction of blocks reached by the device's request; for
            // example, 20 of 40 gives 0.5.
            host.getListener().onEvent(host, 10005, 1f * this.deviceWantsIndex / blockCount);
        }

        void receiveNotification(byte[] notificationData) {
            AppLog.logDebug(getTaskName(), "receiveNotification(" + AndroidUtils.bytesToHex(notificationData) + ")");
            notificationCount++;
            AppLog.logDebug(getTaskName(), "increase notificationNumber to " + notificationCount);
            String logMsg;

            // A valid notification is exactly 2 bytes. Its index must lie between startIndex and
            // endIndex+1 and be higher than the previous request, where endIndex+1 means the whole
            // batch arrived. Anything else, including a repeat, sets the error flag.
            if (notificationData.length == 2) {
                int indexDeviceWants = readIndex(notificationData);
                AppLog.logDebug(getTaskName(), "indexDeviceWants=" + indexDeviceWants + "[0x" + Integer.toHexString(indexDeviceWants) + "]");
                if (indexDeviceWants < startIndex || indexDeviceWants > endIndex + 1) {
                    logMsg = "indexDeviceWants is out of (" + startIndex + ", " + endIndex + ")";
                } else if (indexDeviceWants > deviceWantsIndex) {
                    setDeviceWants(indexDeviceWants);
                    return;
                } else if (indexDeviceWants == deviceWantsIndex) {
                    logMsg = " duplicated indexDeviceWants";
                } else {
                    logMsg = " why indexDeviceWants is smaller than current value " + deviceWantsIndex;
                }
            } else {
                logMsg = "receive invalid notification";
            }
            AppLog.logWarn(getTaskName(), logMsg);
            setHasError(true);
        }

        void receiveWriteResponse(byte[] blockData, byte[] writeResponseData) {
            AppLog.logDebug(getTaskName(), "receiveWriteResponse(" + AndroidUtils.bytesToHex(blockData) + ","
                    + AndroidUtils.bytesToHex(writeResponseData) + ")");

            sentCount++;
            AppLog.logDebug(getTaskName(), "increase sentNumber to " + sentCount);
            String logMsg = null;

            // The response must echo the packet byte for byte and carry the index expected next.
            // Otherwise the error flag is set and nextIndex stays where it is.
            if (AndroidUtils.arrayEquals(blockData, writeResponseData)) {
                int index = readIndex(writeResponseData);
                if (index == nextIndex) {
                    nextIndex++;
                    AppLog.logDebug(getTaskName(), "increase nextIndex to " + nextIndex + "[0x" + Integer.toHexString(nextIndex) + "]");
                    return;
                } else {
                    logMsg = "index not same, current index is " + this.nextIndex + ", received index is " + index;
                }
            } else {
                logMsg = "data not same";
            }
            AppLog.logWarn(getTaskName(), logMsg);
            setHasError(true);
        }

        String describeState() {
            StringBuffer buf = new StringBuffer();
            buf.append("Batch(").append(batchNumber);
            buf.append(", ").append(startIndex).append("[0x").append(Integer.toHexString(startIndex)).append("]");
            buf.append(", ").append(endIndex).append("[0x").append(Integer.toHexString(endIndex)).append("]");
            buf.append(", ").append("nextIndex:").append(nextIndex).append("[0x").append(Integer.toHexString(nextIndex)).append("]");
            buf.append(", ").append("sentNumber:").append(sentCount);
            buf.append(", ").append("indexDeviceWants:").append(deviceWantsIndex).append("[0x").append(Integer.toHexString(deviceWantsIndex)).append("]");
            buf.append(", ").append("notificationNumber:").append(notificationCount);
            buf.append(", ").append("hasError:").append(hasError);
            buf.append(", ").append("blockNumber=").append(getBlockCount());
            buf.append(", ").append("successNumber=").append(getSuccessCount());
            buf.append(", ").append(")");
            return buf.toString();
        }

        int getNextIndex() {
            if (nextIndex > endIndex) {
                return -1;
            }
            return nextIndex;
        }

        String formatNextIndex() {
            return nextIndex + "[0x" + Integer.toHexString(nextIndex) + "]";
        }

        boolean isError() {
            return hasError;
        }

        /**
         * With an error, completion needs only one notification per write. Without an error, both
         * counts must equal the batch size, for example 16 and 16 for a full batch.
         */
        boolean isBatchComplete() {
            if (isError()) {
                if (sentCount == notificationCount) {
                    return true;
                }
            } else {
                if (sentCount == notificationCount && notificationCount == endIndex - startIndex + 1) {
                    return true;
                }
            }
            return false;
        }

        int getBlockCount() {
            return endIndex - startIndex + 1;
        }

        /**
         * True when every block of the batch has been written and echoed in order.
         */
        boolean isComplete() {
            return nextIndex == endIndex + 1;
        }

        int getSuccessCount() {
            // Number of blocks confirmed so far, used only in logs; it is negative while no
            // request has arrived.
            return deviceWantsIndex - startIndex;
        }

        int getIndexOffset() {
            return nextIndex - startIndex;
        }
    }

    /**
     * Reads the 2-byte index from the start of a packet or notification, in the same byte order as
     * the packet header.
     */
    private int readIndex(byte[] value) {
        return AndroidUtils.bytesToUnsignedShort(value[1], value[0]);
    }

}
