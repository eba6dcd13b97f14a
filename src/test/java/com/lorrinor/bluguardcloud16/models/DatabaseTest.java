/*
 * Robolectric tests of three SQLite handlers built on the app context: accounts, and the zones and
 * lights seeded for each account. They cover seeding, device-id matching, updates, renames,
 * removals and upgrades. Each test makes fresh handlers and relies on starting with empty tables,
 * because ids, row counts and row positions are asserted directly. The helpers turn handler
 * results into plain lists and strings so whole tables can be compared at once.
 */
package com.lorrinor.bluguardcloud16.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private DatabaseHelper accounts;
    private ZoneDatabaseHandler zones;
    private LightDatabaseHandler lights;

    @Before
    public void setUp() {
        accounts = new DatabaseHelper(RuntimeEnvironment.getApplication());
        zones = new ZoneDatabaseHandler(RuntimeEnvironment.getApplication());
        lights = new LightDatabaseHandler(RuntimeEnvironment.getApplication());
    }

    /**
     * Inserts an account with a fixed address, port and timeout. It then returns the last row
     * getAccount gives, which carries the accId the database assigned. This relies on getAccount
     * listing rows in insertion order. When addAccount updates an existing row instead, the row
     * returned is only the right one if it is last, as it is in the single-account case.
     */
    private AccountSpec add(String name, String deviceId, String code) {
        AccountSpec account = new AccountSpec();
        account.setName(name);
        account.setDeviceId(deviceId);
        account.setLocalIp("127.0.0.1");
        account.setPort("9000");
        account.setPw(code);
        account.setTimeout("10");
        accounts.addAccount(account);
        List<AccountSpec> all = accounts.getAccount();
        return all.get(all.size() - 1);
    }

    /**
     * Names of the zones whose selectedId equals the given account id, kept in the order getZone
     * returns them.
     */
    private List<String> zoneNames(int accId) {
        List<String> names = new ArrayList<>();
        for (ZoneSpec zone : zones.getZone())
            if (zone.getSelectedId() == accId) names.add(zone.getZoneName());
        return names;
    }

    /**
     * One "selectedId:name:status" string per light, in getLight order. For example, the first
     * light seeded under account id 2 gives "2:Light 1:Off".
     */
    private List<String> lightRows() {
        List<String> rows = new ArrayList<>();
        for (LightSpec light : lights.getLight())
            rows.add(light.getSelectedId() + ":" + light.getLightName() + ":" + light.getLightStatus());
        return rows;
    }

    @Test
    public void addingAnAccountSeedsSixteenZonesAndLightsUnderItsId() {
        add("Home", "", "1234");
        AccountSpec office = add("Office", "", "5678");

        List<String> expectedZones = new ArrayList<>();
        List<String> expectedLights = new ArrayList<>();
        for (int i = 1; i <= 16; i++) {
            expectedZones.add("Zone " + i);
            expectedLights.add(office.getAccId() + ":Light " + i + ":Off");
        }
        assertEquals(expectedZones, zoneNames(office.getAccId()));
        for (ZoneSpec zone : zones.getZone()) assertEquals("Close", zone.zoneStatus);
        assertEquals(expectedLights, lightRows().subList(16, 32));
        assertEquals(32, zones.getZone().size());
    }

    @Test
    public void aSecondAccountWithTheSameDeviceIdUpdatesTheFirst() {
        AccountSpec first = add("Home", "DEV1", "1234");
        AccountSpec updated = add("Home renamed", "DEV1", "9999");

        assertEquals(1, accounts.getAccount().size());
        assertEquals(first.getAccId(), updated.getAccId());
        assertEquals("Home renamed", updated.getName());
        assertEquals("1234", updated.getPw());

        add("Plain", "", "1111");
        add("Plain", "", "1111");
        assertEquals(3, accounts.getAccount().size());
    }

    @Test
    public void accountChangesTouchOnlyWhatTheySay() {
        AccountSpec home = add("Home", "DEV1", "1234");
        AccountSpec office = add("Office", "DEV2", "5678");

        assertEquals("Office", accounts.findAccountById(office.getAccId()).getName());
        assertEquals(home.getAccId(), accounts.findAccount("DEV1").getAccId());
        assertNull(accounts.findAccount("DEV3"));

        office.setLocalIp("127.0.0.2");
        accounts.updateAccount(office);
        assertEquals("127.0.0.2", accounts.findAccountById(office.getAccId()).getLocalIp());
        assertEquals("127.0.0.1", accounts.findAccountById(home.getAccId()).getLocalIp());

        // removePassword nulls only the given account's password and leaves its name and the other
        // account untouched.
        accounts.removePassword(accounts.findAccountById(home.getAccId()));
        assertNull(accounts.findAccountById(home.getAccId()).getPw());
        assertEquals("Home", accounts.findAccountById(home.getAccId()).getName());
        assertEquals("5678", accounts.findAccountById(office.getAccId()).getPw());

        // Removing one account, or emptying the account table, leaves the seeded zones and lights
        // behind; both tables still hold 32 rows afterwards.
        accounts.removeAccount(home.getAccId());
        assertNull(accounts.findAccountById(home.getAccId()));
        assertEquals("Office", accounts.findAccountById(office.getAccId()).getName());
        assertEquals(32, zones.getZone().size());

        accounts.emptyAccount();
        assertEquals(0, accounts.getAccount().size());
        assertEquals(32, lights.getLight().size());
    }

    @Test
    public void renamingAZoneOrALightChangesOneRowOnly() {
        AccountSpec home = add("Home", "", "1234");
        ZoneSpec zone = new ZoneSpec();
        // Only zoneId and the new name are set. updateZoneName changes the row with that id, here
        // index 2 (Zone 3), while its neighbours Zone 2 and Zone 4 keep their names.
        zone.zoneId = zones.getZone().get(2).getZoneId();
        zone.zoneName = "Kitchen";
        zones.updateZoneName(zone);
        LightSpec light = new LightSpec();
        // Index 4 is Light 5. The rows on either side are checked to stay Light 4 and Light 6.
        light.lightId = lights.getLight().get(4).getLightId();
        light.lightName = "Porch";
        lights.updateLightName(light);

        List<String> names = zoneNames(home.getAccId());
        assertEquals("Kitchen", names.get(2));
        assertEquals("Zone 2", names.get(1));
        assertEquals("Zone 4", names.get(3));
        assertEquals(home.getAccId() + ":Porch:Off", lightRows().get(4));
        assertEquals(home.getAccId() + ":Light 4:Off", lightRows().get(3));
        assertEquals(home.getAccId() + ":Light 6:Off", lightRows().get(5));
    }

    @Test
    public void lightsAreUpdatedRemovedAndEmptied() {
        AccountSpec home = add("Home", "", "1234");
        LightSpec light = new LightSpec();
        light.lightId = lights.getLight().get(0).getLightId();
        light.selectedId = home.getAccId();
        light.lightName = "Hall";
        light.lightStatus = "On";
        lights.updateLight(light);
        assertEquals(home.getAccId() + ":Hall:On", lightRows().get(0));
        assertEquals(home.getAccId() + ":Light 2:Off", lightRows().get(1));

        // removeLight deletes by id, so the 15 rows left start at Light 2; emptyLight then clears
        // the whole table.
        lights.removeLight(light.lightId);
        assertEquals(15, lights.getLight().size());
        assertEquals("Light 2", lights.getLight().get(0).getLightName());

        lights.emptyLight();
        assertEquals(0, lights.getLight().size());
    }

    @Test
    public void anUpgradeRecreatesTheAccountAndLightTables() {
        add("Home", "", "1234");
        // onUpgrade is called directly for versions 33 to 34, and both the account and light
        // tables come back empty. The zone table is not checked here.
        accounts.onUpgrade(accounts.getWritableDatabase(), 33, 34);
        lights.onUpgrade(lights.getWritableDatabase(), 33, 34);
        assertEquals(0, accounts.getAccount().size());
        assertEquals(0, lights.getLight().size());
    }
}
