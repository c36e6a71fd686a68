/*
 * Holds one setting as a mutable name and value pair and, as an Items entry, always answers false
 * to isSection.
 */
package com.drarerix.vmtracker;

class EntryItem implements Items {

        public String settingName;
        public String SettingValue;
 
        /**
         * The one-argument constructor sets only the name and leaves the value null until
         * setSettingValue is called.
         */
        public EntryItem(String SettingName) {
            this.settingName = SettingName;
           
        }
        public EntryItem(String SettingName, String _SettingValue) {
            this.settingName = SettingName;
            this.SettingValue = _SettingValue;
           
        }
 
        public String getSettingName() {
            return settingName;
        }
        public void setSettingName(String SettingName) {
            this.settingName = SettingName;
        }
        public String getSettingValue() {
            return SettingValue;
        }
        public void setSettingValue(String _SettingValue) {
            this.SettingValue = _SettingValue;
        }
       
       
 
        public boolean isSection() {
            return false;
        }
   
}
