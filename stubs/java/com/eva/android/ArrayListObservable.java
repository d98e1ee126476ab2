// Stand-in for the UI helper library the app uses: a list that tells its observers of changes.
package com.eva.android;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ArrayListObservable<T> extends Observable
{
	public enum UpdateTypeToObserver
	{
		add, remove, set, clear, unknow
	}

	/** What observers get in update(o, arg): the kind of change and the element concerned. */
	public static class UpdateDataToObserver<T>
	{
		private final UpdateTypeToObserver updateType;
		private final T extraData;

		public UpdateDataToObserver(UpdateTypeToObserver updateType, T extraData)
		{
			this.updateType = updateType;
			this.extraData = extraData;
		}

		public UpdateTypeToObserver getUpdateType()
		{
			return updateType;
		}

		public T getExtraData()
		{
			return extraData;
		}
	}

	private ArrayList<T> dataList = new ArrayList<T>();

	public ArrayList<T> getDataList()
	{
		return dataList;
	}

	/** Replaces the whole content with newDatas (emptied for null); the list handed out stays the same object. */
	public void putDataList(ArrayList<T> newDatas, boolean notifyObserver)
	{
		if (newDatas != dataList)
		{
			dataList.clear();
			if (newDatas != null)
				dataList.addAll(newDatas);
		}
		if (notifyObserver)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.set, null));
	}

	public T get(int index)
	{
		return dataList.get(index);
	}

	public void add(T t)
	{
		dataList.add(t);
		notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.add, t));
	}

	public void add(int index, T t)
	{
		dataList.add(index, t);
		notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.add, t));
	}

	public T remove(int index, boolean notifyObserver)
	{
		T removed = dataList.remove(index);
		if (notifyObserver)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.remove, removed));
		return removed;
	}

	public void clear()
	{
		dataList.clear();
		notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.clear, null));
	}

	public void removeObserver(Observer o)
	{
		deleteObserver(o);
	}

	public void removeAllObservers()
	{
		deleteObservers();
	}

	/** Notifies every observer; no setChanged() is needed first. */
	@Override
	public void notifyObservers(Object arg)
	{
		setChanged();
		super.notifyObservers(arg);
	}
}
