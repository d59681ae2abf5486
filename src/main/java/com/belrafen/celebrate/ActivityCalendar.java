/*
 * Shows a week-aligned grid of the next weeksShown weeks above a scrolling list of events, and
 * lets the user search events by text or by month. loadCalendar works out a date-key range from
 * the first day of the current week and queries CelebrateDatabase once. It hands the same list to
 * CalendarGridAdapter, which draws up to three icons per day, and to EventListAdapter, which lists
 * events from today on under day and month labels. Every listener shares the search state
 * (searchText, searchByName, monthIndex): searchEvents replaces the list contents,
 * loadUpcomingEvents restores the upcoming view, and in portrait the grid and footer are hidden
 * while search is in use. Every editor or viewer is started with request code 0, so
 * onActivityResult reloads after a confirmed change, and onResume reloads when
 * AppSettings.needsSync is set or the day has changed.
 */
package com.belrafen.celebrate;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.celebrate.model.CalendarCellHolder;
import com.belrafen.celebrate.model.CalendarDay;
import com.belrafen.celebrate.model.Event;
import com.belrafen.celebrate.model.EventViewHolder;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The dialog callbacks arrive in onDialogPositiveClick, which handles each of the four dialog
 * classes named here.
 */
public class ActivityCalendar extends ThemedActivity implements CategoryFilterDialog.FilterDialogListener,
        OptionsDialogFragment.OptionListener, PremiumDialogFragment.ConfirmListener,
        FeedbackShareDialog.ShareListener {

    /**
     * Lets the anonymous listeners and runnables below reach the activity, where this would name
     * the inner object instead.
     */
    ActivityCalendar self = this;
    View headerSearch, dateSearchBox, greenWarning, footer;
    GridView calendarGrid, calendarHeader;
    RecyclerView eventList;
    EventListAdapter eventAdapter;
    CalendarGridAdapter gridAdapter;
    CalendarHeaderAdapter headerAdapter;
    ImageView filterIcon, searchIcon, searchTypeIcon;
    SearchView textSearchBox;
    EditText searchEditText;
    InputMethodManager inputMethodManager;
    TextView headerMonth, searchMonth;

    /**
     * todayNumber is the key CalendarHelper.toDateKey(0) returns, which the code treats as today's
     * key. today and currentMonth are today's day of month and zero-based month as Calendar
     * reports them. All three are captured at load time, so onResume can compare todayNumber with
     * a fresh key to notice that the day has changed.
     */
    int todayNumber, today, currentMonth;
    /**
     * Number of week rows in the grid: the grid has weeksShown * 7 cells (98 for 14), and the
     * event query covers the same span.
     */
    int weeksShown = 14;

    /**
     * keyboardOpen stays true while waitForKeyboardClose polls for the soft keyboard to go away;
     * clearSearchFocus resets it.
     */
    boolean portrait, keyboardOpen = false;
    /**
     * Current text query. It survives recreation through onSaveInstanceState, and while it is
     * non-empty the list shows search results instead of upcoming events.
     */
    String searchText = "";
    /**
     * True for text search over names and notes, false for search by month; the search type button
     * toggles it.
     */
    boolean searchByName = true;
    /**
     * Zero-based month used by month search: it indexes CalendarHelper.monthNames and is sent to
     * the database as monthIndex + 1.
     */
    int monthIndex = AppSettings.currentMonth;

    /**
     * Polls every 300 ms by reposting itself while keyboardOpen is set and the input method still
     * accepts text. Once either stops, it clears the flag and drops focus from the search box.
     * Each run happens later on the looper of the thread that created the Handler, so synchronized
     * only covers the posting.
     */
    private synchronized void waitForKeyboardClose() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Keyboard still up: check again in another 300 ms.
                if (keyboardOpen && inputMethodManager.isAcceptingText())
                    waitForKeyboardClose();
                else {
                    keyboardOpen = false;
                    clearSearchFocus();
                }
            }
        }, 300);
    }

    /**
     * portrait is true when the display is taller than wide. While it is true, opening or typing
     * in search hides the grid, header, month label and footer.
     */
    private void updatePortrait() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Reads the current display size, so the value follows rotation; onCreate and onResume
        // both refresh it.
        portrait = (displayMetrics.heightPixels > displayMetrics.widthPixels);
    }

    /**
     * Rebuilds the weekday header, the grid and the event list from a single query, and refreshes
     * todayNumber, today and currentMonth. A new grid adapter is made on each call because
     * CalendarGridAdapter uses up its calendar and event iterator as cells are first drawn.
     */
    private void loadCalendar() {
        Calendar calendar = new GregorianCalendar(Locale.getDefault());

        // Refreshed here so the upcoming filter and the dateChanged check in onResume compare
        // against the current day.
        todayNumber = CalendarHelper.toDateKey(0);
        today = calendar.get(Calendar.DAY_OF_MONTH);
        currentMonth = calendar.get(Calendar.MONTH);

        // Steps back to the first day of the current week, using the locale's first weekday.
        // Example: today is Wednesday (DAY_OF_WEEK 4) and weeks start on Sunday (1), so offset is
        // 3 and the calendar moves back three days. If weeks start on Monday (2) and today is
        // Sunday (1), offset is -1, which becomes 6.
        int offset = calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek();
        offset = offset < 0 ? offset + 7 : offset; //Wrap around when the week starts after today's weekday
        calendar.add(Calendar.DAY_OF_YEAR, -offset);

        // Database event query
        int start = CalendarHelper.toDateKey(calendar.getTimeInMillis());
        // For 14 weeks, end is 98 days after start, one day past the last grid cell (start + 97).
        // BETWEEN is inclusive, so events on that extra day are returned as well.
        calendar.add(Calendar.DAY_OF_YEAR, weeksShown * 7);
        int end = CalendarHelper.toDateKey(calendar.getTimeInMillis());

        List<String> conditions = new ArrayList<>(1);
        // Date keys grow with the date, so an integer range selects exactly the grid's span.
        conditions.add("date BETWEEN " + start + " AND " + end);

        CelebrateDatabase database = CelebrateDatabase.getInstance(this);
        // Both adapters walk this list in order, so they depend on it being sorted by ascending
        // date.
        List<Event> events = database.queryEvents(conditions, 0, 0, "ASC");

        // Grid adapters setup
        headerAdapter = new CalendarHeaderAdapter(this);
        calendarHeader.setAdapter(headerAdapter);
        // Before any scrolling, the month label shows today's month.
        headerMonth.setText(CalendarHelper.formatMonthYear(todayNumber));
        headerMonth.setBackgroundColor(ContextCompat.getColor(this,
                R.color.colorCalendarEven));

        // today and currentMonth let the adapter mark today's cell and grey out the days of other
        // months.
        gridAdapter = new CalendarGridAdapter(this, weeksShown, today, currentMonth);
        gridAdapter.setEvents(events);
        calendarGrid.setAdapter(gridAdapter);

        //Grid events setup
        calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The cell tag holds the cell's date key, set in CalendarGridAdapter.getView.
                // getPositionForDay returns 0 for a day with no row in the list, so a positive
                // value means the day has events listed.
                final int scrollPosition = eventAdapter.getPositionForDay((int)v.getTag());
                
                // The scroll is posted 100 ms later. A day without listed events opens the editor
                // preset to that date instead.
                if (scrollPosition > 0)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((LinearLayoutManager)eventList.getLayoutManager())
                                    .scrollToPositionWithOffset(scrollPosition, 0);
                        }
                    }, 100);
                else {
                    Intent intent = new Intent(getBaseContext(), ActivityEditEvent.class);
                    intent.putExtra("date", (int)v.getTag());
                    startActivityForResult(intent, 0);
                }
            }
        });

        // A long press always opens the editor for the pressed date, even when the day already has
        // events.
        calendarGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getBaseContext(), ActivityEditEvent.class);
                intent.putExtra("date", (int)v.getTag());
                startActivityForResult(intent, 0);
                return true;
            }
        });

        calendarGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Ignore
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Picks one visible cell whose date names the month in the header, scaling its
                // index down from the first visible position. For firstVisibleItem 14 the child at
                // (int)(14 / 2.2) = 6 is used. Past position 49, seven is taken off first, so 56
                // becomes 49 and child 22 is used.
                if (visibleItemCount > 0) {
                    firstVisibleItem = firstVisibleItem <= 49 ? firstVisibleItem : firstVisibleItem - 7;
                    double r = (firstVisibleItem) / 2.2;
                    // getChildAt counts visible children, not adapter positions, and returns null
                    // past the last one, hence the check below.
                    View v = calendarGrid.getChildAt((int)r);
                    if (v != null) {
                        Integer cellDateKey = (Integer)v.getTag();
                        if (cellDateKey != null) {
                            // At the very top, the header shows today's month rather than the
                            // month of the sampled cell.
                            cellDateKey = firstVisibleItem == 0 ? todayNumber : cellDateKey;
                            headerMonth.setText(CalendarHelper.formatMonthYear(cellDateKey));
                            // Months with the same parity as currentMonth get the odd header
                            // colour and the others the even one, so adjacent months alternate.
                            int colorId = CalendarHelper.getMonth(cellDateKey) % 2 == currentMonth % 2 ?
                                    R.color.colorCalendarOdd : R.color.colorCalendarEven;
                            headerMonth.setBackgroundColor(ContextCompat.getColor(self, colorId));
                        }
                    }
                }
            }
        });

        // Event list adapter setup
        if (searchText.isEmpty()) {
            // No text search is active, so the list gets the same query, trimmed to events from
            // today on.
            eventAdapter.setEvents(events, true);
            eventList.swapAdapter(eventAdapter, true);
            eventList.invalidate();
        }
        else {
            // A text search is active, so the list keeps showing its results after a reload, while
            // the grid still reflects the full range.
            searchEvents();
        }
    }

    /**
     * Restores the list to upcoming events without touching the grid, using the same week-aligned
     * range as loadCalendar.
     */
    private void loadUpcomingEvents() {
        int start, end;
        Calendar calendar = new GregorianCalendar(Locale.getDefault());

        int offset = calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek();
        offset = offset < 0 ? offset + 7 : offset;
        calendar.add(Calendar.DAY_OF_YEAR, -offset);

        start = CalendarHelper.toDateKey(calendar.getTimeInMillis());
        calendar.add(Calendar.DAY_OF_YEAR, weeksShown * 7);
        end = CalendarHelper.toDateKey(calendar.getTimeInMillis());

        List<String> conditions = new ArrayList<>(1);
        conditions.add("date BETWEEN " + start + " AND " + end);

        CelebrateDatabase database = CelebrateDatabase.getInstance(self);
        List<Event> events = database.queryEvents(conditions, 0, 0, "ASC");

        eventAdapter.setEvents(events, true);
        eventList.swapAdapter(eventAdapter, true);
        eventList.invalidate();
    }

    /**
     * Replaces the list with search results. setEvents gets false, so the results are not trimmed
     * to upcoming dates and past events appear too.
     */
    private void searchEvents() {
        List<String> conditions = new ArrayList<>(1);

        // Text mode builds one OR condition over name and notes. Month mode filters on the stored
        // month, which is one-based, so monthIndex 0 becomes month = 1.
        if (searchByName) {
            // Double quotes are escaped so the text stays inside the quoted pattern
            String pattern = searchText.replace("\"", "\"\"");
            // Matches the text at the start of the field, or at the start of any word that follows
            // a space. For the text cake it keeps cake day and birthday cake but not pancake. An
            // empty searchText leaves the pattern %, which matches every non-null name.
            conditions.add("name LIKE \"" + pattern + "%\" OR " +
                    "name LIKE \"% " + pattern + "%\" OR " +
                    "notes LIKE \"" + pattern + "%\" OR " +
                    "notes LIKE \"% " + pattern + "%\""
            );
        }
        else
            conditions.add("month = " + (monthIndex + 1));

        CelebrateDatabase database = CelebrateDatabase.getInstance(this);
        List<Event> events = database.queryEvents(conditions, 0, 0, "ASC");

        eventAdapter.setEvents(events, false);
        eventList.swapAdapter(eventAdapter, true);
        eventList.invalidate();
    }

    /**
     * Wires the bottom bar buttons. updateFilterIcon runs here so the filter icon matches the
     * saved setting on first display.
     */
    private void setupButtons() {
        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), ActivityEditEvent.class);
                startActivityForResult(intent, 0);
            }
        });

        findViewById(R.id.button_filter).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                new CategoryFilterDialog().show(getSupportFragmentManager(), "DialogFilters");
                // Runs the pending show transaction at once instead of waiting for the fragment
                // manager's next pass.
                getSupportFragmentManager().executePendingTransactions();
            }
        });
        updateFilterIcon();

        findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Search is gated on AppSettings.searchPurchased. Otherwise the premium dialog is
                // shown, and confirming it opens ActivityPremium through onDialogPositiveClick.
                if (AppSettings.searchPurchased) {
                    // The button toggles the search header: a visible header is closed and the
                    // calendar restored, and a hidden one is opened.
                    if (headerSearch.getVisibility() == View.VISIBLE) {
                        headerSearch.setVisibility(View.GONE);
                        calendarGrid.setVisibility(View.VISIBLE);
                        calendarHeader.setVisibility(View.VISIBLE);
                        headerMonth.setVisibility(View.VISIBLE);
                        footer.setVisibility(View.VISIBLE);

                        // In name mode with no text, updateSearchMode emptied the list, so
                        // upcoming events are reloaded. Month results stay in the list after the
                        // header closes.
                        clearSearchFocus();

                        //Reset search events
                        if (searchByName && searchText.isEmpty())
                            loadUpcomingEvents();
                    }
                    else {
                        headerSearch.setVisibility(View.VISIBLE);

                        // Only in portrait does the search take over the screen; in landscape the
                        // grid stays visible.
                        if (portrait) {
                            calendarGrid.setVisibility(View.GONE);
                            calendarHeader.setVisibility(View.GONE);
                            headerMonth.setVisibility(View.GONE);
                            footer.setVisibility(View.GONE);
                        }

                        // Applies the current mode, which can empty or refill the list at once.
                        updateSearchMode();
                    }
                }
                else {
                    PremiumDialogFragment dialog = new PremiumDialogFragment();
                    dialog.setMessageRes(R.string.dialog_premium_search);
                    dialog.setCancelable(true);
                    dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                }
            }
        });

        findViewById(R.id.button_config).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityMenu.class);
                // REORDER_TO_FRONT brings an existing ActivityMenu forward instead of stacking a
                // new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
    }

    /**
     * Sets up the back button, the mode toggle, the month picker and the text box with its
     * keyboard handling, then picks the starting visibility from searchText. It must run after
     * bindViews and after searchText is restored, since it reads both.
     */
    private void setupSearch() {
        findViewById(R.id.search_back_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The grid comes back only when there is no text, so an active text search keeps
                // the list in the grid's place. The footer always returns.
                headerSearch.setVisibility(View.GONE);
                if (searchText.isEmpty()) {
                    calendarGrid.setVisibility(View.VISIBLE);
                    calendarHeader.setVisibility(View.VISIBLE);
                    headerMonth.setVisibility(View.VISIBLE);
                }
                footer.setVisibility(View.VISIBLE);

                clearSearchFocus();

                //Reset search events
                if (searchByName && searchText.isEmpty())
                    loadUpcomingEvents();
            }
        });

        // Runs before the listeners are attached, so the boxes and the type icon match
        // searchByName from the start.
        updateSearchMode();
        findViewById(R.id.search_type_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                searchByName = !searchByName;
                updateSearchMode();
            }
        });

        // initNames is called first because monthNames is indexed on the next step.
        CalendarHelper.initNames();
        searchMonth.setText(CalendarHelper.monthNames[monthIndex]);
        
        View.OnClickListener onClickMonth = new View.OnClickListener() {
            @Override public void onClick(View v) {
                OptionsDialogFragment dialog = new OptionsDialogFragment();
                dialog.setTitleRes(R.string.config_select_month);
                dialog.setOptions(CalendarHelper.monthNames);
                // The month names serve as both labels and values; onDialogPositiveClick reads
                // back only the selected index.
                dialog.setOptionValues(CalendarHelper.monthNames);
                dialog.setSelectedIndex(monthIndex);
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), "DialogOptions");
            }
        };
        searchMonth.setOnClickListener(onClickMonth);
        // Tapping the month text or its icon opens the same picker.
        headerSearch.findViewById(R.id.search_month_icon).setOnClickListener(onClickMonth);
        
        // Name/text box setup
        textSearchBox.setIconified(false);
        // Restores the saved query without submitting it.
        textSearchBox.setQuery(searchText, false);
        textSearchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME |
                InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Ties the box to this activity's searchable configuration from the system SearchManager.
        textSearchBox.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        textSearchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query counts as a clear only when it follows a single character, that
                // is, after the last letter is deleted. An empty report while searchText holds
                // more than one character leaves searchText unchanged, and the search below reruns
                // with the old text. Example: typing c and erasing it empties searchText and
                // searches all names.
                if (newText.isEmpty() && searchText.length() == 1) {
                    searchText = newText;
                    textSearchBox.setQuery(newText, false);
                } else if (!newText.isEmpty())
                    searchText = newText;
                // Runs on every change, so the results follow the typing.
                searchEvents();

                if (portrait) {
                    calendarGrid.setVisibility(View.GONE);
                    calendarHeader.setVisibility(View.GONE);
                    headerMonth.setVisibility(View.GONE);
                    footer.setVisibility(View.GONE);
                }

                updateSearchIcon();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting stores the query as given, even if empty, then hides the keyboard.
                searchText = query;
                searchEvents();
                clearSearchFocus();
                return true;
            }
        });

        // search_close_btn is the SearchView's built-in clear button; this listener replaces its
        // default handling.
        ImageView searchCloseIcon = textSearchBox.findViewById(R.id.search_close_btn);
        searchCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With no text, the close button leaves search entirely and brings back upcoming
                // events. With text, it only clears the query, and searchEvents then lists every
                // event that has a name.
                if (searchText.isEmpty()) {
                    if (getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    clearSearchFocus();

                    headerSearch.setVisibility(View.GONE);
                    calendarGrid.setVisibility(View.VISIBLE);
                    calendarHeader.setVisibility(View.VISIBLE);
                    headerMonth.setVisibility(View.VISIBLE);
                    footer.setVisibility(View.VISIBLE);
                    loadUpcomingEvents();
                }
                else {
                    searchText = "";
                    searchEditText.setText("");
                    textSearchBox.setQuery("", false);
                    searchEvents();
                }

                updateSearchIcon();
            }
        });

        textSearchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Once the SearchView loses focus, the keyboard is hidden and focus moves to the
                // grid.
                if (!textSearchBox.hasFocus())
                    clearSearchFocus();
            }
        });

        // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX.
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_sp18));
        // NO_FULLSCREEN and NO_EXTRACT_UI stop the keyboard from covering the screen with its own
        // edit field. ACTION_SEARCH shows a search key, which the editor action listener below
        // handles.
        searchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus opens the keyboard and starts polling, so focus is dropped once
                // the user dismisses the keyboard. Losing focus while the input method is still up
                // starts polling too.
                if (searchEditText.hasFocus()) {
                    if (portrait) {
                        calendarGrid.setVisibility(View.GONE);
                        calendarHeader.setVisibility(View.GONE);
                        headerMonth.setVisibility(View.GONE);
                        footer.setVisibility(View.GONE);
                    }
                    inputMethodManager.showSoftInput(v.findFocus(), 0);
                    keyboardOpen = true;
                    waitForKeyboardClose();
                }
                else if (inputMethodManager.isActive() && inputMethodManager.isAcceptingText()) {
                    keyboardOpen = true;
                    waitForKeyboardClose();
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // The search key clears focus at once and again after 100 ms. Returning true for
                // every action consumes it, so the default handling never runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    clearSearchFocus();
                    //Repeat after a short delay
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            clearSearchFocus();
                        }
                    }, 100);
                }
                return true;
            }
        });

        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap also hides the calendar in portrait, covering the case where the field
                // already had focus and the focus listener does not fire.
                if (portrait) {
                    calendarGrid.setVisibility(View.GONE);
                    calendarHeader.setVisibility(View.GONE);
                    headerMonth.setVisibility(View.GONE);
                    footer.setVisibility(View.GONE);
                }
            }
        });

        // Without this, the expanded box would keep focus at startup.
        textSearchBox.clearFocus();

        // The starting layout follows the restored query: with no text the calendar shows, and
        // saved text reopens the search header.
        if (searchText.isEmpty()) {
            clearSearchFocus();
            headerSearch.setVisibility(View.GONE);
            calendarGrid.setVisibility(View.VISIBLE);
            calendarHeader.setVisibility(View.VISIBLE);
            headerMonth.setVisibility(View.VISIBLE);
            footer.setVisibility(View.VISIBLE);
        }
        else {
            headerSearch.setVisibility(View.VISIBLE);
            if (portrait) {
                calendarGrid.setVisibility(View.GONE);
                calendarHeader.setVisibility(View.GONE);
                headerMonth.setVisibility(View.GONE);
                footer.setVisibility(View.GONE);
            }
        }

        updateSearchIcon();
    }

    /**
     * Hides the keyboard for whichever view holds focus, clears the search box and moves focus to
     * the grid so the text field does not take it back. Many listeners call it, and
     * waitForKeyboardClose calls it once the keyboard is gone.
     */
    public void clearSearchFocus() {
        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        textSearchBox.clearFocus();
        keyboardOpen = false;
        calendarGrid.requestFocus();
    }

    /**
     * Must run before setupButtons, setupSearch and any load, since they all use these fields. The
     * event adapter is created and attached here, so loadCalendar and searchEvents only need to
     * fill it.
     */
    void bindViews() {
        calendarHeader = findViewById(R.id.calendar_header);
        headerMonth = findViewById(R.id.calendar_header_month);
        calendarGrid = findViewById(R.id.calendar);
        eventList = findViewById(R.id.event_list);
        eventAdapter = new EventListAdapter(this);
        eventList.setAdapter(eventAdapter);
        footer = findViewById(R.id.footer);
        filterIcon = findViewById(R.id.icon_filter);
        searchIcon = findViewById(R.id.icon_search);
        headerSearch = findViewById(R.id.header_search);
        textSearchBox = findViewById(R.id.text_searchbox);
        dateSearchBox = findViewById(R.id.date_searchbox);
        // search_src_text is the text field inside the SearchView's layout.
        searchEditText = textSearchBox.findViewById(R.id.search_src_text);
        inputMethodManager = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        searchTypeIcon = headerSearch.findViewById(R.id.search_type_icon);
        searchMonth = headerSearch.findViewById(R.id.search_month);
        greenWarning = findViewById(R.id.green_warning);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is used for every editor and viewer launch, so any confirmed change
        // reloads both the grid and the list.
        if ((requestCode == 0) && (resultCode == Activity.RESULT_OK))
            loadCalendar();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the search header, with the same steps as the header's back button;
        // only when the header is hidden does it leave the activity.
        if (headerSearch.getVisibility() == View.VISIBLE) {
            headerSearch.setVisibility(View.GONE);
            if (searchText.isEmpty()) {
                calendarGrid.setVisibility(View.VISIBLE);
                calendarHeader.setVisibility(View.VISIBLE);
                headerMonth.setVisibility(View.VISIBLE);
            }
            footer.setVisibility(View.VISIBLE);

            clearSearchFocus();

            //Reset search events
            if (searchByName && searchText.isEmpty())
                loadUpcomingEvents();
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        // Forces the first onResume to run loadCalendar.
        AppSettings.needsSync = true;

        // portrait must be known before setupSearch decides whether to hide the calendar.
        updatePortrait();
        bindViews();

        // Gives onResume's dateChanged test a baseline before any load has run.
        todayNumber = CalendarHelper.toDateKey(0);

        // Restored before setupSearch, which reads searchText to choose the starting layout.
        if (savedInstanceState != null)
            searchText = savedInstanceState.getString("searchText");

        setupButtons();
        setupSearch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Everything below runs only when resumable is set.
        if (resumable) {
            updatePortrait();

            if (AppSettings.showUpdatesGreenWarning)
                greenWarning.setVisibility(View.VISIBLE);
            else
                greenWarning.setVisibility(View.GONE);

            // True once the stored key is behind a fresh one, for example when the app resumes on
            // a later day; loadCalendar then refreshes todayNumber.
            boolean dateChanged = todayNumber <
                    CalendarHelper.toDateKey(0);
            if (AppSettings.needsSync || dateChanged) {
                AppSettings.needsSync = false;
                loadCalendar();
                // Reminders are rescheduled only when the day has changed, not on every sync.
                if (dateChanged)
                    CelebrateDatabase.getInstance(self).rescheduleReminders(self);
            }

            //Setup event list height
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Posted 100 ms later so the list has been laid out and has a real height,
                    // which the adapter turns into padding rows.
                    int height = eventList.getBottom() - eventList.getTop();
                    eventAdapter.setListHeight(height);
                }
            }, 100);

            if (AppSettings.showWelcome) {
                // show throws IllegalStateException once the activity state is saved. The dialog
                // is then skipped and the preference is not written, so the welcome can appear on
                // a later resume.
                try {
                    InfoDialogFragment dialog = new InfoDialogFragment();
                    dialog.setMessageAndTitle(R.string.welcome, R.string.welcome_message);
                    dialog.setIconRes(R.drawable.ic_feedback);
                    dialog.show(getSupportFragmentManager(), "DialogComment");
                    AppSettings.setBooleanPreference(self, 4, false);
                } catch (IllegalStateException ignored) { }
            }
            else {
                AppSettings.updateOnlineStatus(this);
                if (AppSettings.isOnline) {
                    // Purchase sync is posted to run after this resume has returned.
                    if (AppSettings.needsValidatePurchases)
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ActivityPremium.syncPurchases(self);
                            }
                        }, 100);

                    // The rating prompt takes two online resumes: a due reminder first sets
                    // ratingPrompted, and the next online resume shows the dialog and clears
                    // rateReminderDue.
                    if (AppSettings.ratingPrompted) {
                        AppSettings.rateReminderDue = false;
                        (new RateAppDialogFragment()).show(getSupportFragmentManager(), "DialogRateApp");
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    else if (AppSettings.rateReminderDue)
                        AppSettings.ratingPrompted = true;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so an active text search survives recreation.
        outState.putString("searchText", searchText);
    }

    void updateFilterIcon() {
        if (AppSettings.filterByCategories)
            filterIcon.setImageResource(R.drawable.ic_filter_on);
        else
            filterIcon.setImageResource(R.drawable.ic_filter);
    }

    void updateSearchIcon() {
        // The on icon shows whenever the list holds search results: always in month mode, and in
        // name mode once text is entered.
        if (!searchByName || !searchText.isEmpty())
            searchIcon.setImageResource(R.drawable.ic_search_on);
        else
            searchIcon.setImageResource(R.drawable.ic_search);
    }

    /**
     * Shows the box for the current mode and refreshes the list. Name mode with no text leaves
     * only the add row, and every other case searches at once. The type icon shows the other mode,
     * the one the toggle switches to.
     */
    void updateSearchMode() {
        if (searchByName) {
            textSearchBox.setVisibility(View.VISIBLE);
            dateSearchBox.setVisibility(View.GONE);
            searchTypeIcon.setImageResource(R.drawable.ic_date);

            if (searchText.isEmpty()) {
                eventAdapter.setEvents(new ArrayList<Event>(), false);
                eventList.swapAdapter(eventAdapter, true);
                eventList.invalidate();
            }
            else
                searchEvents();
        }
        else {
            dateSearchBox.setVisibility(View.VISIBLE);
            textSearchBox.setVisibility(View.GONE);
            searchTypeIcon.setImageResource(R.drawable.ic_search_text);
            searchEvents();
        }

        searchTypeIcon.setColorFilter(ContextCompat.getColor(self, R.color.colorAccent));
        updateSearchIcon();
    }

    @Override
    public void onDialogPositiveClick(androidx.fragment.app.DialogFragment dialog) {
        // The match is on the exact class, so a subclass of any of these dialogs reaches no
        // branch.
        if (CategoryFilterDialog.class.equals(dialog.getClass())) {
            // The category filters changed, so the icon and the whole calendar are refreshed.
            updateFilterIcon();
            loadCalendar();
        }
        else if (OptionsDialogFragment.class.equals(dialog.getClass())) {
            // The picked month is stored, shown and searched at once.
            monthIndex = ((OptionsDialogFragment)dialog).getSelectedIndex();
            searchMonth.setText(CalendarHelper.monthNames[monthIndex]);
            searchEvents();
        }
        else if (PremiumDialogFragment.class.equals(dialog.getClass())) {
            Intent intent = new Intent(getBaseContext(), ActivityPremium.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("FROM_DIALOG", true);
            startActivity(intent);
        }
        else if (FeedbackShareDialog.class.equals(dialog.getClass())) {
            String message = ((FeedbackShareDialog)dialog).getMessage();
            // A blank line separates the user's text from the links only when that text is not
            // empty.
            message += !message.isEmpty() ? "\n\n" : "";
            message += getString(R.string.feedback_share_msg_links,
                    getPackageName());

            String subject = getString(R.string.feedback_share_subject);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, subject);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);

            // Nothing is started when no app can take the share. When
            // AppSettings.isAndroid11OrLater is set the intent is sent directly, otherwise through
            // a chooser titled with share_with.
            if (intent.resolveActivity(getPackageManager()) != null)
                if (AppSettings.isAndroid11OrLater)
                    startActivity(intent);
                else
                    startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
        }
    }

    /**
     * Labels the seven header cells with weekday names, starting from the locale's first day of
     * the week, by stepping its own calendar one day for each new position.
     */
    public class CalendarHeaderAdapter extends BaseAdapter {
        Calendar calendar;
        int lastPosition;
        int colorRed;

        CalendarHeaderAdapter(Context context) {
            colorRed = ContextCompat.getColor(context, R.color.colorRed);
            calendar = new GregorianCalendar(Locale.getDefault());
            // Moves to the first day of the current week.
            int offset = calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek();
            calendar.add(Calendar.DAY_OF_YEAR, -offset);
            // -1 means no position has been labelled yet.
            lastPosition = -1;

            CalendarHelper.initNames();
        }

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public Object getItem(int position) {return null;}

        @Override
        public long getItemId(int position) {return 0;}

        /**
         * Advances only for a position past the highest one seen, so repeated getView calls for a
         * position do not move the calendar.
         */
        private void advanceDays(int position) {
            if (position > lastPosition) {
                calendar.add(Calendar.DATE, 1);
                lastPosition = position;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView cellTextView;

            LayoutInflater inflater = getLayoutInflater();

            if (convertView == null)
                convertView = inflater.inflate(R.layout.cell_calendar_header, parent, false);

            // A position gets its text only the first time it is requested; later calls return the
            // view as passed in. weekdayNames[dow - 1] maps DAY_OF_WEEK 1 to 7 onto indexes 0 to
            // 6, and Sundays get red text.
            if (position > lastPosition) {
                cellTextView = convertView.findViewById(R.id.date);
                int dow = calendar.get(Calendar.DAY_OF_WEEK);
                cellTextView.setText(CalendarHelper.weekdayNames[dow - 1]);
                if (dow == Calendar.SUNDAY)
                    cellTextView.setTextColor(colorRed);
            }

            advanceDays(position);
            return convertView;
        }
    }

    /**
     * Draws weeks * 7 day cells from the first day of the current week. The first time a position
     * is drawn, it reads gridCalendar, which moves one day per new cell, and takes that day's
     * events from the front of the sorted list. The result goes into dayCache, and later draws of
     * that position read the cache. The days only line up if uncached positions are first
     * requested in the order 0, 1, 2 and on.
     */
    public class CalendarGridAdapter extends BaseAdapter {
        Context context;
        int weeks, todayDay, currentMonth;
        /**
         * currentEvent is the first event not yet given to a cell. It stays null when the list is
         * empty, so no cell gets icons.
         */
        Iterator<Event> eventIterator = null;
        Event currentEvent = null;
        List<Event> events;
        Calendar gridCalendar;
        /**
         * Computed cells keyed by position, sized for the whole grid.
         */
        SparseArray<CalendarDay> dayCache;
        int colorGrey, colorHint, colorBlack, colorNormal;

        CalendarGridAdapter(Context context, int weeks, int todayDay, int currentMonth) {
            this.context = context;
            this.weeks = weeks;
            this.todayDay = todayDay;
            this.currentMonth = currentMonth;

            colorGrey = ContextCompat.getColor(context, R.color.colorGris);
            colorHint = ContextCompat.getColor(context, R.color.textHint);
            colorBlack = ContextCompat.getColor(context, R.color.textBlack);
            colorNormal = ContextCompat.getColor(context, R.color.textNormalOnLight);

            gridCalendar = new GregorianCalendar(Locale.getDefault());
            int offset = gridCalendar.get(Calendar.DAY_OF_WEEK) - gridCalendar.getFirstDayOfWeek();
            offset = offset < 0 ? offset + 7 : offset; //Wrap around when the week starts after today's weekday
            gridCalendar.add(Calendar.DAY_OF_YEAR, -offset);

            dayCache = new SparseArray<>(weeks * 7);
        }

        /**
         * Must be called before the grid draws. With an empty list the iterator and currentEvent
         * stay null.
         */
        void setEvents(List<Event> events) {
            this.events = events;
            if (!events.isEmpty()) {
                eventIterator = this.events.iterator();
                currentEvent = eventIterator.next();
            }
        }

        @Override
        public int getCount() {
            return weeks * 7;
        }

        @Override
        public Object getItem(int position) {return null;}

        @Override
        public long getItemId(int position) {return 0;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            LayoutInflater inflater = getLayoutInflater();

            if (convertView == null)
                convertView = inflater.inflate(R.layout.cell_calendar, parent, false);

            view = convertView;
            // A new holder finds the cell's child views on each call, since the view tag carries
            // the date key instead.
            CalendarCellHolder holder = new CalendarCellHolder(view);
            CalendarDay calendarDay = dayCache.get(position);
            int dayOfMonth, month, fullDate;
            boolean gotFromCache = true;

            if (calendarDay == null) {
                calendarDay = new CalendarDay();
                gotFromCache = false;
            }

            // Cached cells give back their stored day, month and key; new cells read them from
            // gridCalendar, which is still on this cell's day.
            if (gotFromCache) {
                dayOfMonth = calendarDay.getDay();
                month = calendarDay.getMonth();
                fullDate = calendarDay.getDateKey();
            }
            else {
                dayOfMonth = gridCalendar.get(Calendar.DAY_OF_MONTH);
                month = gridCalendar.get(Calendar.MONTH);
                fullDate = CalendarHelper.toDateKey(gridCalendar.getTimeInMillis());
                calendarDay.set(fullDate, month, dayOfMonth);
            }

            // The click listeners and the header month in onScroll read this date key.
            view.setTag(fullDate);
            // Months with the same parity as currentMonth share one background, so neighbouring
            // months alternate.
            int backgroundId = month % 2 == currentMonth % 2 ? R.drawable.bg_calendar_even :
                    R.drawable.bg_calendar_odd;

            // Style current month
            holder.dateText.setText(String.valueOf(dayOfMonth));
            // Days outside the current month are grey. Today, matched by day number within the
            // current month, is bold black on its own background. The NORMAL branches undo a bold
            // face that a recycled view may carry over from today's cell.
            if (month != currentMonth) {
                holder.dateText.setTextColor(colorGrey);
                holder.dateText.setTypeface(Typeface.create(holder.dateText.getTypeface(), Typeface.NORMAL));
            }
            else if (dayOfMonth == todayDay) {
                holder.dateText.setTextColor(colorBlack);
                holder.dateText.setTypeface(holder.dateText.getTypeface(), Typeface.BOLD);
                backgroundId = R.drawable.bg_calendar_today;
            }
            else {
                holder.dateText.setTextColor(colorNormal);
                holder.dateText.setTypeface(Typeface.create(holder.dateText.getTypeface(), Typeface.NORMAL));
            }

            // Style borders
            if (gotFromCache) {
                // Cached cells reuse the border flags recorded when they were first computed.
                if (calendarDay.monthEndsBelow())
                    holder.bottomBorder.setBackgroundColor(colorBlack);
                else
                    holder.bottomBorder.setBackgroundColor(colorHint);

                if (calendarDay.monthEndsAfter())
                    holder.rightBorder.setBackgroundColor(colorBlack);
                else
                    holder.rightBorder.setBackgroundColor(colorHint);
            }
            else {
                // The right border is black when the next day falls in another month, marking the
                // month's edge. The last column, where (position + 1) % 7 is 0 (positions 6, 13
                // and so on), is skipped. The calendar is stepped forward and back so it can look
                // ahead without moving.
                if ((position + 1) % 7 > 0) {
                    gridCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    if (gridCalendar.get(Calendar.MONTH) != month) {
                        holder.rightBorder.setBackgroundColor(colorBlack);
                        calendarDay.setMonthEndsAfter();
                    } else
                        holder.rightBorder.setBackgroundColor(colorHint);
                    gridCalendar.add(Calendar.DAY_OF_MONTH, -1);
                } else
                    holder.rightBorder.setBackgroundColor(colorHint);
                // The bottom border makes the same test a week ahead. The last row, positions from
                // (weeks - 1) * 7 (91 for 14 weeks), is skipped, and the calendar is restored
                // afterwards.
                if (position < (weeks - 1) * 7) {
                    gridCalendar.add(Calendar.DAY_OF_MONTH, 7);
                    if (gridCalendar.get(Calendar.MONTH) != month) {
                        holder.bottomBorder.setBackgroundColor(colorBlack);
                        calendarDay.setMonthEndsBelow();
                    } else
                        holder.bottomBorder.setBackgroundColor(colorHint);
                    gridCalendar.add(Calendar.DAY_OF_MONTH, -7);
                } else
                    holder.bottomBorder.setBackgroundColor(colorHint);
            }

            holder.view.setBackground(ContextCompat.getDrawable(context, backgroundId));

            // Prepare icons
            holder.icon1.setVisibility(View.GONE);
            // All icon slots start hidden because the view may be recycled from a cell that had
            // icons.
            holder.icon2.setVisibility(View.GONE);
            holder.icon3.setVisibility(View.GONE);
            holder.countText.setVisibility(View.GONE);

            if (gotFromCache) {
                if (calendarDay.hasEvents()) {
                    List<Integer> icons = calendarDay.getIcons(), colors = calendarDay.getColors();
                    int extras = calendarDay.getExtraCount();

                    holder.icon1.setImageResource(icons.get(0));
                    holder.icon1.setColorFilter(colors.get(0));
                    holder.icon1.setVisibility(View.VISIBLE);
                    if (icons.size() > 1) {
                        holder.icon2.setImageResource(icons.get(1));
                        holder.icon2.setColorFilter(colors.get(1));
                        holder.icon2.setVisibility(View.VISIBLE);
                    }
                    // The third icon shows only when nothing overflows; with extras, the count
                    // takes its place.
                    if (extras == 0 && icons.size() > 2) {
                        holder.icon3.setImageResource(icons.get(2));
                        holder.icon3.setColorFilter(colors.get(2));
                        holder.icon3.setVisibility(View.VISIBLE);
                    }
                    if (extras > 0) {
                        holder.countText.setText(String.format(Locale.getDefault(), "+%1d", extras));
                        holder.countText.setVisibility(View.VISIBLE);
                    }
                }
            }
            else {
                // Moves to the next cell's day now; the checks below use the dayOfMonth and month
                // read before this step.
                gridCalendar.add(Calendar.DAY_OF_MONTH, 1);
                //Collect icons of the events on this day
                if (currentEvent != null && currentEvent.getDay() == dayOfMonth &&
                        currentEvent.getMonth() == month + 1) {
                    // Events store a one-based month, hence month + 1 in the match. Each matching
                    // event is consumed. The first icon is always shown, then new icons up to
                    // three, and repeated icons or any past three count as extras.
                    List<Integer> shownIcons = new ArrayList<>(3);
                    List<Integer> shownColors = new ArrayList<>(3);
                    int extras = 0;

                    shownIcons.add(currentEvent.getIconRes());
                    shownColors.add(currentEvent.getThemeColor());
                    // Example: four events on this day with icons A, A, B, C give shown icons A,
                    // B, C and 1 extra, so the cell shows A and B with +1. The loop stops with
                    // currentEvent on the first event of a later day, which waits for that day's
                    // cell.
                    while (eventIterator.hasNext() && currentEvent.getDay() == dayOfMonth &&
                            currentEvent.getMonth() == month + 1) {
                        currentEvent = eventIterator.next();
                        if (currentEvent.getDay() == dayOfMonth && currentEvent.getMonth() == month + 1)
                            if (shownIcons.contains(currentEvent.getIconRes()) || shownIcons.size() >= 3)
                                extras++;
                            else {
                                shownIcons.add(currentEvent.getIconRes());
                                shownColors.add(currentEvent.getThemeColor());
                            }
                    }

                    holder.icon1.setImageResource(shownIcons.get(0));
                    holder.icon1.setColorFilter(shownColors.get(0));
                    holder.icon1.setVisibility(View.VISIBLE);
                    if (shownIcons.size() > 1) {
                        holder.icon2.setImageResource(shownIcons.get(1));
                        holder.icon2.setColorFilter(shownColors.get(1));
                        holder.icon2.setVisibility(View.VISIBLE);
                    }
                    if (extras == 0 && shownIcons.size() > 2) {
                        holder.icon3.setImageResource(shownIcons.get(2));
                        holder.icon3.setColorFilter(shownColors.get(2));
                        holder.icon3.setVisibility(View.VISIBLE);
                    }
                    if (extras > 0) {
                        holder.countText.setText(String.format(Locale.getDefault(), "+%1d", extras));
                        holder.countText.setVisibility(View.VISIBLE);
                    }
                    else
                        holder.countText.setVisibility(View.GONE);

                    // Stored so later draws of this position need not touch the iterator.
                    calendarDay.setIcons(shownIcons, shownColors, extras);
                }
            }

            if (!gotFromCache) {
                // Every newly computed cell is cached, including days without events.
                dayCache.put(position, calendarDay);
            }

            return view;
        }
    }

    /**
     * Shows the add row at position 0, then one row per event, then extraRows blank padding rows.
     * assignRows decides the day and month labels once per list, and binding reads them back by
     * event index.
     */
    private class EventListAdapter extends RecyclerView.Adapter<EventViewHolder> {
        /**
         * Padding rows after the last event; stays 0 until setListHeight runs.
         */
        int extraRows = 0;
        List<Event> events = null;
        Context context;
        int colorBlack, colorNormal;
        /**
         * positionByDay maps a date key to the adapter position of that day's first event.
         * dayStart and monthStart flag the event indexes that open a new day or a new month.
         */
        SparseIntArray positionByDay;
        SparseBooleanArray dayStart, monthStart;

        EventListAdapter(Context context) {
            this.context = context;
            colorBlack = ContextCompat.getColor(context, R.color.textBlack);
            colorNormal = ContextCompat.getColor(context, R.color.textNormal);
        }

        void setEvents(List<Event> events, boolean upcoming) {
            // With upcoming set, the leading events before todayNumber are dropped by a linear
            // scan, which relies on ascending dates. For keys ordered before, before, today,
            // later, i stops at 2 and two events remain.
            if (!events.isEmpty() && upcoming) {
                int i;
                for (i = 0; i < events.size() && events.get(i).getDateKey() < todayNumber; i++) {}
                events = events.subList(i, events.size());
            }

            this.events = events;
            // The maps are rebuilt on each call, so positions from an earlier list do not carry
            // over.
            positionByDay = new SparseIntArray(events.size());
            dayStart = new SparseBooleanArray(events.size());
            monthStart = new SparseBooleanArray(events.size());
            assignRows(events, -1, -1);
        }

        public int getPositionForDay(int day) {
            // SparseIntArray.get returns 0 for a missing key. That is the add row's position,
            // which callers read as no events on that day.
            return positionByDay.get(day);
        }

        public void setListHeight(int height) {
            if (height > 0)
                extraRows = (int)(height / getResources().getDimension(R.dimen.dp50)) - 1;
            if (extraRows < 3) extraRows = 3;
        }

        @Override
        public int getItemViewType(int position) {
            // The layout id doubles as the view type, and onCreateViewHolder inflates it directly.
            // The add row and the padding rows share cell_event_add, so a holder can move between
            // them, and each binding sets its own visibility.
            return (position != 0 && position <= events.size()) ? R.layout.cell_event :
                    R.layout.cell_event_add;
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);
            return new EventViewHolder(view);
        }

        void assignRows(List<Event> list, int lastDay, int lastMonth) {
            int lastPositionWithHeader, i;
            // Starts from positionByDay.size(), which is 0 for the fresh map made in setEvents, so
            // event i sits at adapter position i + 1, behind the add row. Example: events on days
            // X, X, Y map X to 1 and Y to 3. Passing -1 for lastDay and lastMonth makes the first
            // event open both a day and a month.
            lastPositionWithHeader = positionByDay.size();
            for (i = 0; i < list.size(); i++) {
                // dayStart is true at the first event of each day, and monthStart at the first
                // event of each month. onBindViewHolder reads them that way: dayStart shows the
                // day label, monthStart shows the month label.
                dayStart.put(i, list.get(i).getDateKey() != lastDay);
                if (list.get(i).getDateKey() != lastDay)
                    positionByDay.put(list.get(i).getDateKey(), ++lastPositionWithHeader);
                else
                    lastPositionWithHeader++;
                lastDay = list.get(i).getDateKey();
                // The month is compared with its year (yyyymm), as the label shows both.
                monthStart.put(i, list.get(i).getDateKey() / 100 != lastMonth);
                if (list.get(i).getDateKey() / 100 != lastMonth) {
                    lastMonth = list.get(i).getDateKey() / 100;
                }
            }
        }

        @Override
        public int getItemCount() {
            // With no events the list is just the add row and has no padding; otherwise it holds
            // the add row, the events and extraRows.
            int size =  events != null ? events.size() + 1 : 1;
            return size > 1 ? size + extraRows : size;
        }

        @Override
        public void onBindViewHolder(final EventViewHolder holder, int position) {
            // The add row opens a blank editor. It turns back on the icon and name that a padding
            // row with the same layout may have hidden.
            if (position == 0) {
                holder.dateText.setVisibility(View.GONE);
                holder.icon.setImageResource(R.drawable.ic_add);
                holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
                holder.icon.setVisibility(View.VISIBLE);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(R.string.add_event);
                holder.notes.setVisibility(View.GONE);

                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Intent intent = new Intent(getBaseContext(), ActivityEditEvent.class);
                        startActivityForResult(intent, 0);
                    }
                });
                holder.view.setBackground(null);
            }
            else if (position <= events.size()) {
                // The event index is the adapter position less the add row.
                holder.position = holder.getAdapterPosition() - 1;
                final Event event = events.get(holder.position);

                // The day number shows only on a day's first event. Later events of that day use
                // INVISIBLE rather than GONE, so the label keeps its space in the row.
                if (dayStart.get(holder.position)) {
                    holder.dateText.setVisibility(View.VISIBLE);
                    holder.dateText.setText(String.format(Locale.getDefault(), "%1$d:", event.getDay()));
                    if (event.getDateKey() == todayNumber)
                        holder.dateText.setTextColor(colorBlack);
                    else
                        holder.dateText.setTextColor(colorNormal);
                    holder.borderTop.setVisibility(View.VISIBLE);
                }
                else {
                    holder.dateText.setVisibility(View.INVISIBLE);
                    holder.borderTop.setVisibility(View.GONE);
                }

                // A month label opens each new month. Its colours use the same parity test against
                // currentMonth as the header colour in onScroll.
                if (monthStart.get(holder.position)) {
                    holder.monthText.setVisibility(View.VISIBLE);
                    holder.monthAccent.setVisibility(View.VISIBLE);
                    holder.monthText.setText(CalendarHelper.formatMonthYear(event.getDateKey()));
                    int backgroundId = R.color.colorCalendarEven;
                    int labelId = R.color.colorCalendarEvenAccent;
                    if (event.getMonth() % 2 == currentMonth % 2) {
                        backgroundId = R.color.colorCalendarOdd;
                        labelId = R.color.colorCalendarOddAccent;
                    }
                    holder.monthText.setBackgroundColor(ContextCompat.getColor(context, backgroundId));
                    holder.monthAccent.setBackgroundColor(ContextCompat.getColor(context, labelId));
                }
                else {
                    holder.monthText.setVisibility(View.GONE);
                    holder.monthAccent.setVisibility(View.GONE);
                }

                holder.icon.setImageResource(event.getIconRes());
                holder.icon.setColorFilter(event.getThemeColor());
                holder.nameText.setText(event.getDisplayTitle());
                CalendarHelper.applyTextStyle(self,
                        event.getTitleListFont(), holder.nameText);
                if (event.hasAttachments())
                    holder.notes.setVisibility(View.VISIBLE);
                else
                    holder.notes.setVisibility(View.GONE);

                // A tap opens the event viewer and a long press opens the editor, both under
                // request code 0, so a confirmed change reloads through onActivityResult.
                holder.body.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Intent intent = new Intent(getBaseContext(), ActivityShowEvent.class);
                        intent.putExtra("eventId", event.getId());
                        startActivityForResult(intent, 0);
                    }
                });
                holder.body.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View v) {
                        Intent intent = new Intent(getBaseContext(), ActivityEditEvent.class);
                        intent.putExtra("eventId", event.getId());
                        startActivityForResult(intent, 0);
                        return true;
                    }
                });
            }
            else {
                // Padding rows show nothing; they only let the list scroll past its last event.
                holder.dateText.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
                holder.nameText.setVisibility(View.GONE);
                holder.notes.setVisibility(View.GONE);
            }
        }
    }
}
