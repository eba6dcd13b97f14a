/*
 * Shows the saved panel accounts and adds new ones from a form. onCreate binds the six fields and
 * the list, then showAccounts fills the adapter from DatabaseHelper. The adapter holds only names,
 * while the accounts field holds the matching AccountSpec objects in the same order, so a click at
 * position n selects accounts.get(n). addAccount checks the form, stores a row and then redraws
 * the list. chooseAccount must write the preference before starting the tabs, because the tabs
 * read it when they connect.
 */
package com.lorrinor.bluguardcloud16;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrinor.bluguardcloud16.models.AccountSpec;
import com.lorrinor.bluguardcloud16.models.DatabaseHelper;

import java.util.ArrayList;

/**
 * The panel accounts, listed by name, and a form to add one. Choosing an account stores its accId
 * as "final_accid" and opens the tabs, which connect to it.
 */
public class DevicesActivity extends Activity {
	private DatabaseHelper db;
	/**
	 * Kept parallel to the adapter's names: index n in both is the same account, and the click
	 * handler depends on that.
	 */
	private ArrayList<AccountSpec> accounts = new ArrayList<AccountSpec>();
	private ArrayAdapter<String> adapter;
	private EditText etName, etDeviceId, etIp, etPort, etCode, etTimeout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devices);
		db = new DatabaseHelper(this);
		etName = (EditText) findViewById(R.id.etName);
		etDeviceId = (EditText) findViewById(R.id.etDeviceId);
		etIp = (EditText) findViewById(R.id.etIp);
		etPort = (EditText) findViewById(R.id.etPort);
		etCode = (EditText) findViewById(R.id.etCode);
		etTimeout = (EditText) findViewById(R.id.etTimeout);

		ListView lvAccounts = (ListView) findViewById(R.id.accountList);
		// No backing list is passed, so the adapter creates its own growable list, and the clear
		// and add calls in showAccounts work on it.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		lvAccounts.setAdapter(adapter);
		lvAccounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The ListView position is used directly as an index into accounts.
				chooseAccount(accounts.get(position));
			}
		});
		((Button) findViewById(R.id.btnAdd)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addAccount();
			}
		});
		showAccounts();
	}

	private void showAccounts() {
		// getAccount refills one shared list on every call, so a copy is kept.
		accounts = new ArrayList<AccountSpec>(db.getAccount());
		// Clearing first keeps repeated calls, one after every add, from listing a name twice.
		adapter.clear();
		for (AccountSpec account : accounts) {
			adapter.add(account.getName());
		}
	}

	/**
	 * Every field but the device id must be filled, and the user code must be 4 digits.
	 */
	private void addAccount() {
		String code = etCode.getText().toString();
		// The device id is left out of this check, so an account without one is accepted. The
		// first empty field found ends the add with one toast.
		for (EditText field : new EditText[]{etName, etIp, etPort, etCode, etTimeout}) {
			if (field.getText().toString().equals("")) {
				Toast.makeText(this, "Please fill up all the fields", Toast.LENGTH_LONG).show();
				return;
			}
		}
		// Runs only once every field is filled, so an empty code gets the fill-up message instead.
		// "123" or "12a4" fail here, while "0042" passes and is kept as text with its zeros.
		if (!code.matches("[0-9]{4}")) {
			Toast.makeText(this, "The user code must be 4 digits.", Toast.LENGTH_LONG).show();
			return;
		}
		AccountSpec account = new AccountSpec();
		account.setName(etName.getText().toString());
		account.setDeviceId(etDeviceId.getText().toString());
		account.setLocalIp(etIp.getText().toString());
		account.setPort(etPort.getText().toString());
		account.setPw(code);
		account.setTimeout(etTimeout.getText().toString());
		// The whole table is reread rather than the local object appended, so the list shows what
		// was stored.
		db.addAccount(account);
		showAccounts();
	}

	private void chooseAccount(AccountSpec account) {
		// commit writes synchronously, so the key is saved before the tabs start and read it.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt("final_accid", account.getAccId()).commit();
		startActivity(new Intent(this, BluGuardProto2Activity.class));
	}
}
