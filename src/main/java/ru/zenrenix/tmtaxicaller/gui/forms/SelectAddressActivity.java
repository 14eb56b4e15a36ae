package ru.zenrenix.tmtaxicaller.gui.forms;

public class SelectAddressActivity extends TaxiCallerActivity {
}
