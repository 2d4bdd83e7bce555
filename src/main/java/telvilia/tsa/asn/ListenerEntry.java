/*
 * Holds one EncodeListener registration: the listener, the argument handed back to onEncode, and a
 * state value.
 */
package telvilia.tsa.asn;

/**
 * Encapsulates information regarding an Encode Listener registered with
 * the specified Asn1 object.
 *
 */
class ListenerEntry
        {
        int state;
        EncodeListener listener;
        int argument;

        /**
         * Argument precedes state here; Asn1Type.addListener passes its own state parameter as
         * argument and -1 as state, and writeTo only notifies entries whose state is -1.
         */
        ListenerEntry(EncodeListener listener, int argument, int state)
                {
                this.listener = listener;
                this.argument = argument;
                this.state = state;
                }

        EncodeListener getListener()
                {
                return listener;
                }

        int getArgument()
                {
                return argument;
                }

        int getState()
                {
                return state;
                }
        }
