/*
 * Adds cluster details from the ClusterChannel bean to the instance description: the cluster name,
 * the view id with the member addresses, and the cloud core usage when this node is the creator.
 * Errors while reading the cluster are swallowed, so the caller still gets the base fields plus
 * whatever was added before the failure.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.cluster.ClusterChannel;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;

import org.apache.commons.lang3.StringUtils;
import org.jgroups.Address;
import org.jgroups.View;

public class IGateRuntimeInstance extends IGateInstance {

	@Override
	protected ValueObject toValueObject(ValueObject valueObject) {
		valueObject = super.toValueObject(valueObject);

		try {
			ClusterChannel clusterChannel = (ClusterChannel) Context.getApplicationContext().getBean(ClusterChannel.BEAN);

			valueObject.put("clusterName", StringUtils.defaultString(clusterChannel.getClusterName()));

			View view = clusterChannel.getClusterView();

			if (null != view) {
				valueObject.put("clusterView", view.getViewId().toString());

				ValueArray arrayNode = new ValueArray();
				for (Address address : view.getMembersRaw()) {
					arrayNode.add(address.toString());
				}

				valueObject.put("clusterMembers", arrayNode);
			} else {
				valueObject.put("clusterView", "");
			}

			// The value is written as active/licensed, for example 3 active of 8 licensed gives
			// "3/8"; it is skipped when no licensed cores are set.
			if (clusterChannel.isCreator() && 0 < getCloudLicensedCore()) {
				valueObject.put("cloudCore", getCloudActiveSum() + "/" + getCloudLicensedCore());
			}
		} catch (Throwable th) {
			// Cluster information is optional
		}

		return valueObject;
	}
}
