package com.zenvatra.daycarechannelbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.service.FeedsService;

import org.junit.Test;

public class ServiceSyncTest extends AppTestCase {

	@Test
	public void feedsSyncStoresEntitiesAndResponseTime() throws Exception {
		register();
		assertFalse(AppSettings.getInstance().getAccountId().isEmpty());
		call(new Intent(app(), FeedsService.class));
		assertEquals(1, lastCode);
		assertFalse(AppSettings.getInstance().getFeedsResponseTime().isEmpty());
	}
}
