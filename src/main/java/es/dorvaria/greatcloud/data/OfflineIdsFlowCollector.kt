package es.dorvaria.greatcloud.data
