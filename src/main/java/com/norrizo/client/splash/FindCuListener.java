package com.norrizo.client.splash;

import com.norrizo.data.CuData;

/**
 * Results of a FindCentralUnitsTask: each unit found, then the end of the search.
 */
public interface FindCuListener {

	void onCuFound(CuData found);

	void onFindEnded();
}
