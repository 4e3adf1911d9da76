/*
 * Keeps a running long total that callers raise by one or by a given int amount.
 */
package org.apache.sqoop.connector.common;

public class Counter {
    private long count = 0;

    public Counter()
    {
    }

    public void incr(){
        count++;
    }

    public void incr(int i){
        count += i;
    }

    public long getCount(){
        return count;
    }
}
