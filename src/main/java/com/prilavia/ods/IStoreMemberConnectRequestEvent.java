package com.prilavia.ods;

/**
 * An event that indicates a member that is requesting to connect to a
 * cluster.
 */
public interface IStoreMemberConnectRequestEvent extends IStoreMemberControlEvent {
    /*
     * Returns store member that has requested connection to the cluster.
     */
    public IStoreMember getMember();

    /**
     * Name of the member that is requesting connection to the cluster.
     *
     * @return Returns the name of the member.
     */
    public String getMemberName();

    /**
     * Role of the member that is requesting connection to the cluster.
     *
     * @return Returns the role of the member.
     */
    public IStoreBinding.Role getMemberRole();
}
