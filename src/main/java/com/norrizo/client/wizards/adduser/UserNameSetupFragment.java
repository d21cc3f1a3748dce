/*
 * Runs the first step of the add-user wizard: it starts a fresh shared
 * NorriZoApp.app.userForActions, collects a name and an email, and enables Next only while both
 * pass validation. Validation checks the email's format and that it does not already appear among
 * the users in UsersFragment.userListData. Next writes the name, the email and the role User into
 * the shared user and forwards to UserRoleSetupFragment. Close and back both leave the wizard for
 * MainActivity.
 */
package com.norrizo.client.wizards.adduser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.vallerix.logger.OrLogger;
import com.norrizo.client.MainActivity;
import com.norrizo.client.R;
import com.norrizo.client.NorriZoApp;
import com.norrizo.client.menu.users.UsersFragment;
import com.norrizo.client.widgets.RobotoEditText;
import com.norrizo.client.wizards.BaseWizardFragment;
import com.norrizo.data.users.Role;
import com.norrizo.data.users.NorriZoUser;
import com.norrizo.utils.StringTools;

import java.util.HashSet;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func2;

public class UserNameSetupFragment extends BaseWizardFragment{

	RobotoEditText nameEditText, emailEditText;
	RelativeLayout nextNewUserNameRelativeLayout;
    HashSet<String> mEmailUsersList;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	
		// A new user object is made on every view creation, so values entered earlier in the
		// wizard are discarded.
		NorriZoApp.app.userForActions = new NorriZoUser();
    	
        rootView = inflater.inflate(R.layout.fragment_user_name_setup, container, false);

        super.init(true,false);
        titleTextView.setText(getString(R.string.new_user_setup));
        
        // The email set must exist before validateInputsRegistrations subscribes, because the
        // combiner reads it on each change.
        setUsersListHashMap();
        
        nextNewUserNameRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.nextNewUserNameRelativeLayout);
        // Next starts disabled and stays so until the first combined validation result arrives.
        enableNext(false); 
        nameEditText = (RobotoEditText) rootView.findViewById(R.id.nameEditText);
        emailEditText = (RobotoEditText) rootView.findViewById(R.id.emailEditText);
        validateInputsRegistrations();
        
        nextNewUserNameRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
    			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(nameEditText.getWindowToken(),0);
    			
    			NorriZoApp.app.userForActions.name = nameEditText.getText().toString();
                NorriZoApp.app.userForActions.email = emailEditText.getText().toString();
                // The role step tags its toggle with the opposite of this role, so with User here
                // it starts on Administrator.
                NorriZoApp.app.userForActions.role = Role.User;

                UserRoleSetupFragment fragment = new UserRoleSetupFragment();
                fragment.setBackFragmentClass(UserNameSetupFragment.class);
                forwardToFragment(fragment);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWizard();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               finishWizard();
            }
        });
    	
        return rootView;
    }

    /**
     * Snapshot of existing users' emails taken once per view creation; users added later are not
     * seen by the duplicate check.
     */
    public void setUsersListHashMap(){
        mEmailUsersList = new HashSet<String>();

        for (NorriZoUser user : UsersFragment.userListData){
            mEmailUsersList.add(user.email);
            OrLogger.debug(user.email);
        }

    }
    
    
	private void validateInputsRegistrations(){
		
		// skip(1) drops each field's initial emission, and combineLatest waits for one value from
		// each, so nothing is validated until both fields have been edited at least once. When an
		// email is both a duplicate and malformed, the later setError message replaces the first.
		Observable<Boolean> checkInputsObservable = Observable.combineLatest(RxTextView.textChanges(emailEditText).skip(1),RxTextView.textChanges(nameEditText).skip(1),new Func2<CharSequence, CharSequence, Boolean>() {
			@Override
			public Boolean call(CharSequence email, CharSequence name) {
				boolean inputsAreValid=true;

				if(mEmailUsersList.contains(email.toString())){
                    emailEditText.setError("User email exist");
					inputsAreValid = false;
				}

				if(!StringTools.isValidEmail(email.toString())){
					emailEditText.setError("Wrong email!");
					inputsAreValid=false;
				}
				
				// Reads the field directly rather than the name argument; both carry the same
				// current text.
				if(StringTools.isNullOrEmpty(nameEditText.getText().toString())){
					nameEditText.setError("Wrong Name!");
					inputsAreValid=false;
				}
		
				return inputsAreValid;
			}
		});
		
		checkInputsObservable.subscribe(new Action1<Boolean>() {
			@Override
			public void call(Boolean inputsAreValid) {
				enableNext(inputsAreValid);
			}
		});
	}
	
	private void enableNext(boolean status){
		nextNewUserNameRelativeLayout.setEnabled(status);
	}

    /**
     * Finishes this activity with a fade and starts MainActivity with
     * FLAG_ACTIVITY_PREVIOUS_IS_TOP; if the fragment is detached, it does nothing.
     */
    private void finishWizard() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            activity.finish();
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            NorriZoApp.app.startActivityIntent(activity, intent);
        }
    }
}
