package com.bigkoo.pickerview.adapter;

import java.util.List;

/*
 * Stand-in for com.bigkoo.pickerview.adapter.ArrayWheelAdapter of Android-PickerView (not served by
 * any registry here): the rows of a com.contrarywind.view.WheelView, read from the list given
 * (later changes of the list show at the next draw).
 */
public class ArrayWheelAdapter<T> {

    private final List<T> items;

    public ArrayWheelAdapter(List<T> items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.size();
    }

    public T getItem(int index) {
        return items.get(index);
    }
}
