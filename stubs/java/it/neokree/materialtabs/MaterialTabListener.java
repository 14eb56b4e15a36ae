// Stand-in for MaterialTabs 0.11 (it.neokree.materialtabs): tab selection callbacks.
package it.neokree.materialtabs;

public interface MaterialTabListener {
    void onTabSelected(MaterialTab tab);

    void onTabReselected(MaterialTab tab);

    void onTabUnselected(MaterialTab tab);
}
