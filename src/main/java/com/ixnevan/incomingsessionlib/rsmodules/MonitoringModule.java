/*
 * Forwards monitor readings to the remote side as JSON arrays inside RSCmdMonitorData commands. On
 * start it subscribes its listener to one monitor per enabled feature, using its own hash code as
 * the subscriber id. The listener then either sends each reading at once or, in buffered mode,
 * queues it in a MonitorBuffer whose timer flushes the queue as one array. A request command sends
 * the last data of all monitors together. canInitialize must run before canStart because it
 * creates the buffer; canStop unsubscribes and then stops the buffer.
 */
package com.ixnevan.incomingsessionlib.rsmodules;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.json.JsonFactory;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.MonitorListener;
import com.ixnevan.incomingsessionlib.monitor.MonitorSubscriptions;
import com.ixnevan.incomingsessionlib.monitor.export.ObserverManager;
import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.RSCommand;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions.RemoteStreamType;
import com.ixnevan.teamviewerlib.rsmodules.RsModule;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleType;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

class MonitoringModule extends RsModule {

	private final boolean buffered;
	/**
	 * Computed once and used to register, to unsubscribe and to filter callbacks, so data
	 * delivered for other subscriber ids is ignored.
	 */
	private final int listenerId = hashCode();
	private MonitorBuffer buffer = null;

    private MonitorListener monitorListener = new MonitorListener() {

        @Override
        public void onMonitorData(int subscriberId, MonitorId id, MonitorData data) {
            if (subscriberId == listenerId)
            {
                JSONObject jsonValue = JsonFactory.createMonitorData(id, data);

                if (jsonValue != null) {
                    // In buffered mode the object is only queued, and it is sent on the next timer
                    // flush.
                    if (buffered)
                        buffer.add(jsonValue);
                    else {
                        JSONArray array = JsonFactory.toJsonArray(new JSONObject[]{jsonValue});
                        if (array != null)
                            sendMonitorData(array);
                        else
                            Logging.c("ModuleMonitoring", "Could not create JSON array!");
                    }
                } else
                    Logging.c("ModuleMonitoring", "Could not create JSON object!");
            }
        }
    };

	public MonitoringModule(boolean buffered) {
		// The advertised features are ObserverManager's supported features.
		super(RsModuleType.Monitoring, 3L, ObserverManager.getInstance().getSupportedFeatures());
		this.buffered = buffered;
	}

	public MonitoringModule() {
		this(false);
	}

	@Override
	protected boolean canInitialize() {
		setStreamType(RemoteStreamType.StreamType_RS_Monitoring);
		// Flushes every 500 ms, which is above the buffer's 200 ms floor.
		if(buffered)
			buffer = new MonitorBuffer(500L);
		return true;
	}

	@Override
	protected boolean canStart() {

		if(buffered)
		{
			if(buffer == null)
			{
				Logging.c("ModuleMonitoring", "could not start: buffer is null");
				return false;
			}
			buffer.start();
		}

        List<RsModuleFeature> enabledFeatures = getEnabledFeatures();
        // With no enabled features, start fails. A monitor that refuses registration is only
        // logged, and start still succeeds.
        if (enabledFeatures != null && enabledFeatures.size() > 0) {
            int id;
            MonitorSubscriptions subscriptions = ObserverManager.getInstance();

            for (int i = 0; i < enabledFeatures.size(); i++) {
                RsModuleFeature feature = enabledFeatures.get(i);
                // The feature's numeric value also serves as the monitor id through
                // MonitorId.fromValue.
                id = feature.getValue();

                if (!subscriptions.registerListener(MonitorId.fromValue(id), listenerId, monitorListener))
                    Logging.d("ModuleMonitoring", "Could not subscribe to monitor " + id);
            }
        } else {
            Logging.d("ModuleMonitoring", "could not subscribe monitors - no monitors selected");
            return false;
        }

		return true;
	}

	@Override
	protected boolean canStop() {

        // Unsubscribes before stopping the buffer, so the final flush runs after the listener has
        // been removed.
        ObserverManager.getInstance().unsubscribe(listenerId);

		if(buffered)
		{
			if(buffer == null)
			{
				Logging.c("ModuleMonitoring", "could not stop: buffer is null");
				return false;
			}
			buffer.stop();
		}

		return true;
	}

	@Override
	public boolean handleToolCommand(com.ixnevan.teamviewerlib.bcommands.ParticipantCommand cmd) {
		return super.handleToolCommand(cmd);
	}

	@Override
	public boolean handleCommand(Command cmd)
	{
		if(super.handleCommand(cmd))
			return true;

		switch (cmd.getCommandType())
		{
			case RSCmdRequestAllLastMonitorData:
				sendAllLastMonitorData();
				return true;
			default:
				return false;
		}
	}

	private void sendAllLastMonitorData() {
		Map<MonitorId, MonitorData> allMonitors = ObserverManager.getInstance().getLastMonitorData();

		JSONObject json;
		MonitorData monitorDatum;
		List<JSONObject> jsonObjects = new LinkedList<JSONObject>();
		// A monitor whose data cannot be converted is logged and left out; the rest are still sent
		// in one array.
		for (MonitorId monitorId : allMonitors.keySet()) {
			monitorDatum = allMonitors.get(monitorId);
			json = JsonFactory.createMonitorData(monitorId, monitorDatum);

			if(json != null)
				jsonObjects.add(json);
			else
				Logging.c("ModuleMonitoring", "Could not create JSONObject!");
		}

		JSONArray jsonArray = JsonFactory.listToJsonArray(jsonObjects);
		if (jsonArray != null) {
			sendMonitorData(jsonArray);
		} else {
			Logging.c("ModuleMonitoring", "Could not create JSON array!");
		}
	}

	private boolean sendMonitorData(JSONArray monitors) {

        if (monitors == null)
            return false;

        String jsonString = monitors.toString();
        if (jsonString != null) {
            Command cmd = new Command(RSCommand.RSCmdMonitorData);
            cmd.addParam(RSCommand.DataParam.data, jsonString);
            // Returns the send result, which flush uses to decide whether to clear the pending
            // queue.
            return sendRsCommand(cmd, getStreamType());
        }
        else
            Logging.c("ModuleMonitoring", "Could not create JSON string from array!");

		return false;
	}

	class MonitorBuffer {
		private final Timer timer;
		private final LinkedList<JSONObject> pending;
		private final TimerTask flushTask;
		private final long interval;
		private boolean paused = true;

		/**
		 * Lower bound for the flush period, applied in the constructor.
		 */
		public final long minInterval = 200;

		public MonitorBuffer(long interval)
		{
			// Intervals below 200 ms are raised to 200; for example, 100 becomes 200, while 500
			// stays 500.
			if(interval < minInterval)
				interval = minInterval;
			this.interval = interval;

			timer = new Timer();
			pending = new LinkedList<JSONObject>();
			flushTask = new TimerTask() {
				@Override
				public void run() {
					flush();
				}
			};
		}

		public synchronized void start()
		{
			// The first flush comes one interval after start and then repeats every interval. A
			// TimerTask can be scheduled only once, and stop cancels both the task and the timer,
			// so a buffer supports a single start-stop cycle.
			timer.scheduleAtFixedRate(flushTask, interval, interval);
			paused = false;
		}

		public synchronized void stop()
		{
			flushTask.cancel();
			timer.cancel();
			timer.purge();
			// The final flush runs before paused is set, because flush sends nothing while paused.
			flush();
			paused = true;
		}

		public synchronized void add(JSONObject jsonObj)
		{
			// Synchronized with flush, so an entry added while a flush is running waits until that
			// flush finishes.
			pending.offer(jsonObj);
		}

		/**
		 * Returns true only when a batch was sent. Sent entries are cleared; a failed send keeps
		 * them for the next tick.
		 */
		public synchronized boolean flush()
		{
			// paused is true both before start and after stop, so no data is sent outside that
			// window.
			if (pending.isEmpty() || paused) {
				// nothing to do
			} else {
				JSONArray array = JsonFactory.listToJsonArray(pending);
				if (array != null) {
					if (sendMonitorData(array)) {
						pending.clear();
						return true;
					}
				} else {
					Logging.c("ModuleMonitoring", "Could not create JSON array!");
				}
			}
			return false;
		}
	}
}
