/*
 * Lets an implementing item report whether it is a section.
 */
package com.drarerix.vmtracker;

interface Items {

        public boolean isSection();
       
}
