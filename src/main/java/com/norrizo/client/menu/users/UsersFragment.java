/*
 * Lists users in a scrollable table and opens either a detail screen or a new-user wizard from it.
 * The static userListData is the shared source. onAttach loads it (the full list for a signed-in
 * Administrator, otherwise only the signed-in user's own info), pull-to-refresh reloads it, and
 * UsersListAdapter displays a copy after each load. Tapping a row stores that entry in
 * NorriZoApp.app.userForActions before starting UserDetailsActivity. Each load callback updates
 * the list, then posts the adapter update and progress hiding to the UI thread.
 */
package com.norrizo.client.menu.users;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norrizo.client.Globals;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.cuInterface.CuInterface;
import com.norrizo.client.cuInterface.CuResponseHandler;
import com.norrizo.client.widgets.BaseSlideAnimatedFragment;
import com.norrizo.client.wizards.WizardBaseActivity;
import com.norrizo.data.users.Role;
import com.norrizo.data.users.NorriZoUser;

import java.util.ArrayList;

public class UsersFragment extends BaseSlideAnimatedFragment implements MainActivity.MainActivityTopFragment {

    /* List adapter */
    static protected class UsersListAdapter extends BaseAdapter {

        private ArrayList<NorriZoUser> userList = new ArrayList<NorriZoUser>();
        private LayoutInflater mLayoutInflater;
        private Context mContext;
        public UsersListAdapter(Context context) {

            mContext = context;
            mLayoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return userList.size();
        }

        @Override
        public Object getItem(int i) {
            return userList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so it does not follow a user across reloads.
            return i;
        }

        @Override
        public View getView(int i, View convertView, final ViewGroup viewGroup) {
            // Rows are recycled. A row is inflated only when convertView is null, and the holder
            // is stored in the view's tag so later binds skip findViewById.
            UserHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.cell_table_users_list, viewGroup, false);
                holder = new UserHolder();
                holder.nameText = (TextView)convertView.findViewById(R.id.nameTextView);
                holder.typeText = (TextView)convertView.findViewById(R.id.typeUserTextView);
                holder.typeIcon = (ImageView)convertView.findViewById(R.id.typeUserIconView);
                holder.localUserIconView = (ImageView)convertView.findViewById(R.id.localUserIconView);
                holder.remoteEnabledIcon = (ImageView)convertView.findViewById(R.id.remoteEnabledIcon);
                convertView.setTag(holder);
            } else {
                holder = (UserHolder)convertView.getTag();
            }

            holder.update(userList.get(i));
            return convertView;
        }

        public void updateList(ArrayList<NorriZoUser> newList) {
            // A shallow clone, so later changes to userListData show only after the next
            // updateList call, while the user objects themselves stay shared.
            userList = (ArrayList<NorriZoUser>)newList.clone();
            notifyDataSetChanged();
        }

        /* User holder view */
        public class UserHolder {
             TextView nameText;
             TextView typeText;
             ImageView typeIcon;
             TextView emailText;
             ImageView localUserIconView;
             ImageView remoteEnabledIcon;

            public void update(NorriZoUser user) {
                nameText.setText(user.name);

                // Marks the signed-in user's row by a case-insensitive email match.
                if (Globals.currentUser.email.equalsIgnoreCase(user.email))
                    localUserIconView.setVisibility(View.VISIBLE);
                else
                    localUserIconView.setVisibility(View.INVISIBLE);

                // Any role other than Administrator is shown with the user label and icon.
                if (user.role == Role.Administrator) {
                    typeText.setText(mContext.getString(R.string.user_role_administrator));
                    typeIcon.setImageResource(R.drawable.ico_admin);
                } else {
                    typeText.setText(R.string.user_role_user);
                    typeIcon.setImageResource(R.drawable.ico_user);
                }

                // The remote icon appears only for users with a NorriZo account.
                remoteEnabledIcon.setVisibility(!user.hasNorriZoAccount() ? View.GONE : View.VISIBLE);
            }
        }
    }

    UsersListAdapter listAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout topPanelLayout;

    /**
     * Static, so it outlives the fragment and UserInfoFragment can count administrators from it.
     * It is replaced only on successful loads, so an error keeps the previous contents.
     */
    public static ArrayList<NorriZoUser> userListData = new ArrayList<NorriZoUser>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_users, container, false);

        ListView usersList = (ListView)rootView.findViewById(R.id.usersListView);
        usersList.setDivider(null);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // Pull-to-refresh always fetches the full user list, whichever role is signed in.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CuInterface.getUserList(new CuResponseHandler() {
                    @Override
                    public void onReceive(Object object, boolean error) {

                        // On error the previous list is kept, and the spinner is still stopped
                        // below.
                        if (error == false) {
                            NorriZoUser[] users = (NorriZoUser[])object;
                        userListData.clear();
                        for (NorriZoUser user : users) {
                                userListData.add(user);
                        }
                    }
                    // The UI update is skipped when the fragment is no longer attached to an
                    // activity.
                    if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(false);
                                    listAdapter.updateList(userListData);
                                    hideProgress();
                                }
                            });
                        }
                    }
                });
            }
        });

        // The adapter starts empty and fills when a load in onAttach or a refresh calls
        // updateList.
        usersList.setAdapter(listAdapter = new UsersListAdapter(getActivity()));
        usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (getActivity() != null) {
                    // Position i indexes userListData, which the adapter copied at its last
                    // update, so both orders match.
                    NorriZoApp.app.userForActions = userListData.get(i);
                    Intent intent = new Intent(getActivity(), UserDetailsActivity.class);
                    NorriZoApp.app.startActivityIntent(getActivity(), intent);
                }
            }
        });

        usersList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            // Swipe-to-refresh is enabled only when the list is at the very top, meaning position
            // 0 is visible and its top edge is at 0. An empty list has no children, so refresh
            // stays disabled.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                boolean enable = false;
                if (view != null && view.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = view.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = view.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                swipeRefreshLayout.setEnabled(enable);
            }
        });

        Button addUserButton = (Button)rootView.findViewById(R.id.addUserButton);

        topPanelLayout = (LinearLayout)rootView.findViewById(R.id.topPanelLayout);
        topPanelLayout.setVisibility(View.VISIBLE);

        addUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Prepares app state before launching the wizard in NEW_USER mode. Any
                    // exception is printed and the click is otherwise ignored.
                    NorriZoApp.app.prepareSwitchForAction(false);
                    Intent intent = new Intent(getActivity(), WizardBaseActivity.class);
                    intent.putExtra("ExtraWizardMode", WizardBaseActivity.ExtraWizardMode.NEW_USER.value);
                    NorriZoApp.app.startActivityIntent(getActivity(), intent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }

    /**
     * Applies a user array the same way the load callbacks do. It updates the adapter directly, so
     * it must run on the UI thread. On error, users is not read.
     */
    public void refreshListWithData(NorriZoUser users[], boolean error) {
        if (error == false) {
            userListData.clear();
            for (NorriZoUser user : users) {
                userListData.add(user);
            }
        }
        listAdapter.updateList(userListData);
        hideProgress();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("UsersFragment", "onAttach: " + activity.getClass().getCanonicalName());
        // Loading starts at attach, before the view exists, and the progress indicator stays shown
        // until a callback hides it.
        showProgress();
        // An Administrator fetches every user. Anyone else gets a one-entry list holding their own
        // info.
        if (Globals.currentUser.role == Role.Administrator) {
            CuInterface.getUserList(new CuResponseHandler() {
                @Override
                public void onReceive(Object object, boolean error) {
                    if (error == false) {
                        NorriZoUser users[] = (NorriZoUser[])object;
                        userListData.clear();
                        for (NorriZoUser user : users) {
                            userListData.add(user);
                        }
                    }
                    final Activity act = getActivity();

                    if (act != null) {
                        Log.d("getUserList", act.getLocalClassName());
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("updateList", "updateList");
                                listAdapter.updateList(userListData);
                                hideProgress();
                            }
                        });
                    }
                }
            });
        } else {
            CuInterface.getUserInfo(new CuResponseHandler() {
                @Override
                public void onReceive(Object object, boolean error) {
                    // On success the list holds exactly the one returned user.
                    if (error == false) {
                        userListData.clear();
                        NorriZoUser user = (NorriZoUser)object;
                        userListData.add(user);
                    }

                    final Activity act = getActivity();
                    if (act != null) {
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listAdapter.updateList(userListData);
                                hideProgress();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
