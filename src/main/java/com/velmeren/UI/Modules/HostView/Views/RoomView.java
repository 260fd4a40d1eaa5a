/*
 * Shows a restaurant room as a RelativeLayout whose children are RestaurantObjectView instances
 * built from the room's section, and passes their clicks and long presses, plus the room's own, to
 * one RoomViewListener. setRoom rebuilds all children, while addRestaurantObject swaps the view of
 * a single object. While attached, a Timer ticks every second and posts a text refresh of every
 * table to the UI thread. Measuring forces a 2:1 box that fits inside the parent, and each size
 * change rebuilds two grid line arrays that onDraw paints when the grid is on, before joining the
 * centres of tables that share an order.
 */
package com.velmeren.UI.Modules.HostView.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBRestaurantRoom;
import com.velmeren.DB.Models.Restaurant.DBRestaurantSection;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.GraphicsHelper;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * View implementation to display restaurant room with tables and objects
 * from DBRestaurantRoom instance
 *
 */
public class RoomView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {
	
	/**
	 * Object callbacks only fire for children that passed through addRestaurantObjectView; any
	 * object type reaches onTableLongPress and onTableClicked, not just tables.
	 */
	public interface RoomViewListener {
		void onTableLongPress(RestaurantObjectView tableView);
		void onTableClicked(RestaurantObjectView tableView);
		void onRoomViewLongPress(RoomView roomView);
		void onRoomClicked(RoomView roomView);
	}
	
	private Paint mLinePaint;
	private Paint mBoldLinePaint;

	/**
	 * Flat x0,y0,x1,y1 groups as Canvas.drawLines expects; both arrays stay null until the first
	 * onSizeChanged, so until then onDraw skips the grid.
	 */
	private float[] mLines;
	private float[] mBoldLines;

	private Paint mMergedTablesPaint;

	private boolean mShowGrid;

	private DBRestaurantRoom mRoom;
	/**
	 * A new Timer is made on each attach and cancelled on detach.
	 */
	private Timer mTimer;

	private RoomViewListener mListener;

	public RoomView(Context context) {
		super(context);

		init();
	}

	public RoomView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	/**
	 * Both constructors share this setup; the merged-table paint gets its colour per order in
	 * onDraw.
	 */
	private void init() {
		mLinePaint = new Paint();
		mLinePaint.setColor(getResources().getColor(R.color.ic_theme_divider_color));
		mLinePaint.setStrokeWidth(GraphicsHelper.dpToPx(getContext(), 1));

		mBoldLinePaint = new Paint();
		mBoldLinePaint.setColor(getResources().getColor(R.color.ic_empty_value_text_color));
		mBoldLinePaint.setStrokeWidth(GraphicsHelper.dpToPx(getContext(), 1));

		mMergedTablesPaint = new Paint();
		mMergedTablesPaint.setStrokeWidth(GraphicsHelper.dpToPx(getContext(), 2));
		mMergedTablesPaint.setAntiAlias(true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Timer callbacks run on the timer's own thread, so the refresh is posted to the view's UI
		// thread instead of touching child views directly.
		final Runnable invalidateTablesRunnable = new Runnable() {
			@Override
			public void run() {
				for (RestaurantObjectView tableView : getAllTablesInRoom()) {
					tableView.invalidateText(false);
				}
			}
		};

		final TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				RoomView.this.post(invalidateTablesRunnable);
			}
		};
		mTimer = new Timer();
		// Zero delay and a 1000 ms period give one refresh at once, then one each second.
		mTimer.scheduleAtFixedRate(timerTask, 0, 1000);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(mTimer != null) {
			// Cancelling stops further ticks, but a runnable that was already posted may still
			// run.
			mTimer.cancel();
		}
	}

	public void setRoom(DBRestaurantRoom room) {
		mRoom = room;
		// Children are cleared before the null check, so passing null empties the view; a room
		// with no section also stays empty, and then the background and room listeners are not
		// set.
		removeAllViews();

		if(mRoom == null) {
			return;
		}

		DBRestaurantSection section = DBRestaurantSection.findWithRoom(room);
		if(section == null) {
			return;
		}

		for (DBRestaurantObject restaurantObject : section.getRestaurantObjects()) {
			RestaurantObjectView areaView = new RestaurantObjectView(getContext(), restaurantObject);
			addRestaurantObjectView(areaView);
		}

		setBackgroundColor(getResources().getColor(R.color.table_view_floor_color));

		this.setOnLongClickListener(this);
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getListener() != null) {
					getListener().onRoomClicked(RoomView.this);
				}
			}
		});

		invalidate();
	}

	public void addRestaurantObject(DBRestaurantObject restaurantObject) {
		// Removing first means adding an object that is already shown replaces its view instead of
		// duplicating it.
		removeRestaurantObject(restaurantObject);
		addRestaurantObjectView(new RestaurantObjectView(getContext(), restaurantObject));
	}

	public void removeRestaurantObject(DBRestaurantObject restaurantObject) {
		for (int i=0; i<getChildCount(); i++) {
			View childView = getChildAt(i);
			if(childView instanceof RestaurantObjectView) {
				RestaurantObjectView restaurantObjectView = (RestaurantObjectView) childView;
				// Matches by equals on the model and stops at the first hit.
				if(restaurantObjectView.getRestaurantObject().equals(restaurantObject)) {
					removeView(restaurantObjectView);
					break;
				}
			}
		}
	}
	
	public DBRestaurantRoom getRoom() {
		return mRoom;
	}
	
	public String getName() {
		// Needs setRoom to have been called with a non-null room first.
		return mRoom.roomName;
	}
	
	public void setName(String name) {
		mRoom.roomName = name;
		// The rename is saved to the database at once, without its relations.
		mRoom.saveWithoutRelations();
	}
	
	public RoomViewListener getListener() {
		return mListener;
	}
	
	public void setListener(RoomViewListener listener) {
		mListener = listener;
	}
	
	public void addRestaurantObjectView(RestaurantObjectView areaView) {
		areaView.setOnLongClickListener(this);
		areaView.setOnClickListener(this);
		
		// Unnamed objects get a type prefix and a running number, counted before addView so the
		// new view is not included; with two tables already present, a new unnamed table becomes
		// "T 3".
		if(TextUtils.isEmpty(areaView.getName())) {
			String typePrefix = "";
			switch (areaView.getType()) {
				case Text:
					typePrefix = "Text";
					break;
					
				case Table:
					typePrefix = "T";
					break;
					
				case Area:
					typePrefix = "A";
					break;
					
				default:
					break;
			}
			
			areaView.setName(String.format(Locale.US, "%s %d", typePrefix, getChildrenWithTypeCount(areaView.getType())+1));
		}
		
		addView(areaView);
	}
	
	public void setShowGrid(boolean showGrid) {
		mShowGrid = showGrid;
		invalidate();
	}
	
	public List<RestaurantObjectView> getAllObjectsInRoom() {
		List<RestaurantObjectView> objects = new ArrayList<>();
		for (int i=0; i<getChildCount(); i++){
			View childView = getChildAt(i);
			if(childView instanceof RestaurantObjectView) {
				objects.add((RestaurantObjectView) childView);
			}
		}

		return objects;
	}

	public List<RestaurantObjectView> getAllTablesInRoom() {
		return getAllTablesInRoomWithOrder(null);
	}

	public List<RestaurantObjectView> getAllTablesInRoomWithOrder(final DBOrder order) {
		return ListHelper.filter(getAllObjectsInRoom(), new ListHelper.ItemDelegate<RestaurantObjectView, Boolean>() {
			@Override
			public Boolean getItem(RestaurantObjectView restaurantObjectView) {
				// A null order matches every table; otherwise only tables whose order equals the
				// given one are kept.
				return restaurantObjectView.getType() == DBRestaurantObject.Type.Table && (order == null || order.equals(restaurantObjectView.getOrder()));
			}
		});
	}

	private int getChildrenWithTypeCount(DBRestaurantObject.Type type) {
		int counter = 0;
		for (int i=0; i<getChildCount(); i++){
			View childView = getChildAt(i);
			if(childView instanceof RestaurantObjectView) {
				RestaurantObjectView areaChildView = (RestaurantObjectView) childView;
				if(areaChildView.getType() == type) {
					counter++;
				}
			}
		}

		return counter;
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Returning false leaves the long press unconsumed when no listener is set.
		if(getListener() == null) {
			return false;
		}
		
		// The room itself is registered as a long-click source in setRoom.
		if(v == this) {
			getListener().onRoomViewLongPress(this);
			return true;
		}
		
		if(v instanceof RestaurantObjectView) {
			RestaurantObjectView restaurantObjectView = (RestaurantObjectView) v;

			getListener().onTableLongPress(restaurantObjectView);
			return true;
		}
		
		return false;
	}

	@Override
	public void onClick(View v) {
		if (getListener() == null) {
			return;
		}

		// Room clicks go through the anonymous listener set in setRoom, so this handles only child
		// objects.
		if (v instanceof RestaurantObjectView) {
			RestaurantObjectView restaurantObjectView = (RestaurantObjectView) v;
			getListener().onTableClicked(restaurantObjectView);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The incoming specs are ignored and the size comes from the parent's current size, which
		// is 0 before the parent's first layout. Parent 1000x700: 700 > 500, so the size is
		// 1000x500; parent 1000x400: 400 is not above 500, so the width becomes 800 and the size
		// is 800x400.
		View parentView = ((View)getParent());

		int viewWidth = parentView.getWidth();
		int viewHeight = parentView.getHeight();
		if(viewHeight > viewWidth / 2) {
			//fit by width if height is too big
			viewHeight = viewWidth / 2;
		} else {
			//otherwise fit by height
			viewWidth = viewHeight * 2;
		}

		super.onMeasure(
			MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY)
		);
		LogManager.log("RoomView onMeasure to w:%d, h:%d with parent sizes w:%d, h:%d"
			, viewWidth, viewHeight, parentView.getWidth(), parentView.getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		View parentView = ((View)getParent());

		// Each child is told its size is stale because the room it sits in has changed size.
		for (RestaurantObjectView child : getAllObjectsInRoom()) {
			child.invalidateSize();
		}

		// The fine grid is spaced 8 dp and the bold grid 80 dp.
		int delta = GraphicsHelper.dpToPx(getContext(), 8);
		mLines = createGrid(w, h, delta);

		mBoldLines = createGrid(w, h, delta*10);

		LogManager.log("RoomView onSizeChanged to w:%d, h:%d with parent sizes w:%d, h:%d"
			, w, h, parentView.getWidth(), parentView.getHeight());
	}

	private float[] createGrid(int w, int h, int delta) {
		// Each line takes four floats. With w=800, h=400 and delta=16 there are 50 vertical and 25
		// horizontal lines, so 300 floats; lines start at delta, so none sits on the left or top
		// edge.
		float[] points = new float[w / delta * 4 + h / delta * 4];
		int gridPos = 0;
		for (int c=0, x=delta; c<w/delta; x+=delta, c++) {
			points[gridPos++] = x;
			points[gridPos++] = 0;
			points[gridPos++] = x;
			points[gridPos++] = h;
		}

		for (int c=0, y=delta; c<h/delta; y+=delta, c++) {
			points[gridPos++] = 0;
			points[gridPos++] = y;
			points[gridPos++] = w;
			points[gridPos++] = y;
		}

		return points;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(mShowGrid && mLines != null && mBoldLines != null) {
			canvas.drawLines(mLines, mLinePaint);
			canvas.drawLines(mBoldLines, mBoldLinePaint);
		}

		//prepare merged tables
		HashMap<Long, ArrayList<RestaurantObjectView>> tablesWithOrders = new HashMap<>();
		// Tables that have an order are grouped by the order's mobileId, so tables holding the
		// same order end up in one list.
		for (int i=0; i<getChildCount(); i++){
			View childView = getChildAt(i);
			if(childView instanceof RestaurantObjectView) {
				RestaurantObjectView restaurantObjectView = (RestaurantObjectView)childView;
				if(restaurantObjectView.getType() == DBRestaurantObject.Type.Table && restaurantObjectView.getOrder() != null) {
					Long main_id = restaurantObjectView.getOrder().mobileId;

					ArrayList<RestaurantObjectView> orderedTables;
					if(tablesWithOrders.containsKey(main_id)) {
						orderedTables = tablesWithOrders.get(main_id);
					} else {
						orderedTables = new ArrayList<>();
					}

					orderedTables.add(restaurantObjectView);
					tablesWithOrders.put(main_id, orderedTables);
				}
			}
		}

		//draw tables borders
		for(Long key : tablesWithOrders.keySet()) {
			ArrayList<RestaurantObjectView> orderedTables = tablesWithOrders.get(key);
			// Only orders spread over two or more tables get connecting lines.
			if(orderedTables.size() <= 1) {
				continue;
			}

			// The first table's status decides the stroke colour for the whole group.
			mMergedTablesPaint.setColor(getResources().getColor(orderedTables.get(0).getStatus().strokeColor));
			// Every ordered pair is drawn, so each segment is painted twice; three tables give 6
			// drawLine calls covering 3 segments.
			for(int i=0; i<orderedTables.size(); i++) {
				RestaurantObjectView restaurantObjectView = orderedTables.get(i);
				// The centre is the position plus half the size, and the half size uses integer
				// division.
				PointF first = new PointF(restaurantObjectView.getX() + restaurantObjectView.getWidth() / 2
					, restaurantObjectView.getY() + restaurantObjectView.getHeight() / 2);
				for(int j=0; j<orderedTables.size(); j++) {
					if(j==i) {
						continue;
					}
					RestaurantObjectView nextRestaurantObjectView = orderedTables.get(j);
					PointF second = new PointF(nextRestaurantObjectView.getX()
						+ nextRestaurantObjectView.getWidth() / 2
						, nextRestaurantObjectView.getY() + nextRestaurantObjectView.getHeight() / 2);

					canvas.drawLine(first.x, first.y, second.x, second.y, mMergedTablesPaint);
				}
			}
		}
	}
}
